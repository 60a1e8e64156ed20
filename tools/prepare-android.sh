#!/usr/bin/env bash
# Build step: unpacks the AARs (classes onto the class path, res into aapt), jetifies the one that
# predates androidx, and makes R and the resource APK with Debian's aapt for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/$name" ] && continue
    # material-dialogs and its progress bar library were built against android.support.
    if [[ " core-0.9.6.0 library-1.4.2 " == *" $name "* ]]; then
        java -cp "$T/jetifier/*" tools/Jetify.java "$aar" "$T/aar/$name.aar"
        aar="$T/aar/$name.aar"
    fi
    unzip -q -o "$aar" -d "$T/aar/$name"
    [ -f "$T/aar/$name/classes.jar" ] && unzip -q -o "$T/aar/$name/classes.jar" -d $T/classes
    for jar in "$T/aar/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
done
res=(-S src/main/res)
pkgs=()
for dir in $T/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=mitetec.botubes
PROPS
