#!/usr/bin/env bash
# Does the Android build's part that Maven can't: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths, makes R and the resource apk with Debian's aapt from the
# app's res/ and theirs, and tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/aar-test-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/android"
res=()
pkgs=()
for scope in compile test; do
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d="$t/aar-x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        out="$t/classes"
        [ "$scope" = test ] && out="$t/aar-test-classes"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ "$scope" = compile ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/android/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.com.talvovo.mapp\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/android/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
