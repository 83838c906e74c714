#!/usr/bin/env bash
# Build step (run by Maven in `initialize`): Maven puts no AAR on a class path, so each AAR that
# target/aars holds is unpacked, its classes go into target/classes, and Debian's aapt packages
# the app's, Capacitor's and the AARs' resources into target/resources.ap_ (read by Robolectric)
# with the R classes that the AAR and Capacitor classes use in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/generated-sources/r target/lstar/res/values

res_dirs=(-S src/main/res -S "$capacitor/res")
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads no aapt2-only <id name="…"/> tag; the <item type="id"/> form is the same id.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

# API 29's framework-res lacks android:lStar (core 1.12 uses it): a package named android that
# declares only that attribute, at its framework id, is a second include.
echo '<manifest package="android"/>' > target/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > target/lstar/res/values/lstar.xml
# aapt warns of each lookup past the framework's attributes, where lStar lies: those lines are left out.
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -I "$framework" -F target/lstar.apk \
    2> >(grep -v 'ResourceType W' >&2)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -A "$capacitor/assets" \
    -I "$framework" -I target/lstar.apk -F target/resources.ap_ -J target/generated-sources/r \
    --custom-package com.getcapacitor.android \
    --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
    2> >(grep -v 'ResourceType W' >&2)
