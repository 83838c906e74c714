/*
 * Supplies the hash and the text form for a two-field record. The hash is hash(first) * 31 +
 * hash(second), with null hashing to 0. The text form pairs ";"-separated names with the values in
 * order.
 */
package com.torsaro.plugins.push_notifications;

import java.util.Objects;

public final class TokenData$$ExternalSyntheticRecord0 {
   public static int m(Object first, Object second) {
      return Objects.hashCode(first) * 31 + Objects.hashCode(second);
   }

   // Builds "Name[field=value, ...]" from ";"-separated field names
   public static String m(Object[] values, Class recordClass, String fieldNames) {
      String[] names;
      // An empty name list gives "Name[]", and values needs one entry per name. Example: names
      // "token;oldToken" with values {"t", null} → "TokenData[token=t, oldToken=null]".
      if (fieldNames.length() == 0) {
         names = new String[0];
      } else {
         names = fieldNames.split(";");
      }

      StringBuilder builder = new StringBuilder();
      builder.append(recordClass.getSimpleName()).append("[");

      for (int i = 0; i < names.length; i++) {
         builder.append(names[i]).append("=").append(values[i]);
         if (i != names.length - 1) {
            builder.append(", ");
         }
      }

      return builder.append("]").toString();
   }
}
