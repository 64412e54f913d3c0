#!/usr/bin/env bash
# Android build step, run by Maven (exec-maven-plugin) in generate-sources, after the AARs are
# copied to target/aars. Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar
# into the class output (test-scope AARs into the test one), links the app's resources and assets
# with the AARs' resources by aapt into target/resources.ap_, compiles the R classes, and tells
# Robolectric where the manifest and resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out"
    [ "$scope" = test ] && continue
    [ -n "$(find "$dir/res" -type f 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -A src/main/assets
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralvorix.WLION
EOF
