#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and links the app's resources with Debian's
# aapt: R for the app and for every library package with resources, and the resource package
# (.ap_) that Robolectric reads, named in test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

unpack() { # each AAR file in $1 into $1s/<name>/, and its classes into $2
    local file aar jar
    for file in "$1"/*.aar; do
        [[ -f $file ]] || continue
        aar=$1s/$(basename "$file" .aar)/
        rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
        done
    done
    return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"

res=() packages=()
for aar in "$target"/aars/*/; do
    if [[ -d ${aar}res && -n $(ls -A "${aar}res") ]]; then
        res+=(-S "${aar}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talneza.xiniuenglish
PROPS
