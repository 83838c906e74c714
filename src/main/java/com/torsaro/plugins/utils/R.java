package com.torsaro.plugins.utils;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int capacitor_utils_file_paths = 2132017153;

        private xml() {
        }
    }
}
