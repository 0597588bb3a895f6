#!/bin/sh
# Maven puts no AAR on a class path: this unpacks each AAR that the build copied to target/aar,
# puts its classes on the class path (the test-only ones beside the tests), and links the app's
# resources with the AARs' res/ through Debian's aapt, making R for the app and every library
# package, and the resource APK and manifest that Robolectric reads.
set -e
T=$(pwd)/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res"
PACKAGES=""
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$name" in
        *.monitor-*|*.espresso-*) (cd "$T/aar-test-classes" && jar xf "$dir/classes.jar") ;;
        *)
            (cd "$T/classes" && jar xf "$dir/classes.jar")
            [ -d "$dir/res" ] && RES="$RES -S $dir/res"
            PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)" ;;
    esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PACKAGES#:}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.selsara.medicineguide
PROPS
