#!/usr/bin/env bash
# Unpacks the aars that Maven copied into TARGET/aars (Maven can't put an aar on a classpath),
# puts their classes on the class folders, makes R with Debian's aapt from the app's and the
# libraries' res, and writes the test_config.properties through which Robolectric finds the app.
# Usage: scripts/android-res.sh TARGET
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
res=(-S "$base/src/main/res")
packages=()

# unpack AAR CLASSES: classes.jar and libs/*.jar into CLASSES, res and package noted for aapt
unpack() {
    local dir="$target/aar/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -x 'jni/*' 'prefab/*' -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # framework-res is API 29: it has no android:lStar, and its aapt wants ids as items
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e '/<attr name="android:lStar"/d' \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        fi
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
done
# test-scope aars (androidx.test) only; the main ones are unpacked above
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# react-native-splash-screen's res, less values/refs.xml, which aliases @layout/launch_screen to
# itself and would hide the app's layout
splash="$target/splash-res"
rm -rf "$splash"
cp -r "$base/node_modules/react-native-splash-screen/android/src/main/res" "$splash"
rm -f "$splash/values/refs.xml"
res+=(-S "$splash")
packages+=(org.devio.rn.splashscreen)

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=vn.renvovio.withlove
PROPERTIES
