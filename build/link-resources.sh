#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and links the app's res/ with theirs
# (Debian's aapt), making R and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked
mkdir -p $t/aar-unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=com.dalvavio.appprotectionmonitor:app.lib.monitor:app.lib.core.base.resources
for aar in $t/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --custom-package com.dalvavio.appprotectionmonitor \
    --extra-packages "$packages" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" com.dalvavio.appprotectionmonitor \
    > $t/test-classes/com/android/tools/test_config.properties
