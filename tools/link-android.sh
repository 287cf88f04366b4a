#!/bin/bash
# Links the Android side of the build, as Gradle's Android plugin would: unpacks the AARs that
# Maven copied to target/android, puts their classes on the class path (target/classes, or
# target/test-classes for test-only ones), links all resources with Debian's aapt into one
# resource apk, writes R for the libraries' packages and the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
android=$target/android
capacitor=node_modules/@capacitor/android/capacitor/src/main
app_id=org.galdanor.android
framework=/usr/share/android-framework-res/framework-res.apk

[ -d "$capacitor" ] || { echo "run npm ci first: $capacitor is missing" >&2; exit 1; }
rm -rf "$android/unpacked" "$android/assets" "$target/generated-sources/r"
mkdir -p "$android/unpacked" "$android/assets" "$target/classes" \
    "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for kind in aars test-aars; do
    classes=$target/classes
    [ "$kind" = test-aars ] && classes=$target/test-classes
    for aar in "$android/$kind"/*.aar; do
        dir=$android/unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$kind" = aars ] || continue
        if [ -d "$dir/res" ]; then
            # Debian's aapt knows no android:lStar (API 31), which androidx.core declares, and
            # reads ids only in their <item type="id"> form.
            sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/g' \
                "$dir"/res/values/values.xml 2>/dev/null || true
            resources+=(-S "$dir/res")
        fi
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.viewpager.R is committed with the app's ids and stays as it is.
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
            packages=$packages:$package
        fi
    done
done

sed "s/\${applicationId}/$app_id/g" src/main/AndroidManifest.xml > "$android/AndroidManifest.xml"
cp -r src/main/assets/. "$android/assets/"
cp -r "$capacitor/assets/." "$android/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" -M "$android/AndroidManifest.xml" \
    "${resources[@]}" -A "$android/assets" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$android/resources.ap_"
# The app's own R class is committed; its generated twin is not compiled.
rm -f "$target/generated-sources/r/org/galdanor/android/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$android/AndroidManifest.xml
android_merged_assets=$PWD/$android/assets
android_resource_apk=$PWD/$android/resources.ap_
android_custom_package=$app_id
PROPS
