#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res for aapt), generates R and the
# resources apk with Debian's aapt, and writes Robolectric's test_config.properties.
# Usage: android-build.sh <target dir> <app package> <framework-res.apk>
set -euo pipefail
target=$1; pkg=$2; framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes; testClasses=$target/test-aar-classes
mkdir -p "$classes" "$testClasses" "$target/aar" "$target/generated-sources/r"
resArgs=(-S "$base/src/main/res"); extra=()
unpack() { # aar, class dir
    local name; name=$(basename "$1" .aar); local dir=$target/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'; done
    return 0
}
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$classes"
    dir=$target/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resArgs+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$testClasses"
done
extraArg=()
if [ ${#extra[@]} -gt 0 ]; then extraArg=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" "${resArgs[@]}" "${extraArg[@]}"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
