#!/bin/bash
# Unpacks the AARs Maven fetched (classes into target/classes, resources for aapt), then runs
# Debian's aapt to make R for the app, its library packages and each AAR, and the resource APK
# that Robolectric reads. Args: the build directory, the app's extra R packages (p1:p2:...).
set -e
target=$1
extra=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
for aar in "$target"/aars/*.aar "$target"/aars-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # This aapt knows ids only in the <item type="id"> form.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*/values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    case "$aar" in
        */aars/*)
            if [ -f "$dir/classes.jar" ]; then
                (cd "$target/classes" && unzip -q -o "$dir/classes.jar")
            fi
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
                pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
                extra="$extra:$pkg"
            fi
            ;;
    esac
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cc.dormerex.secretary
PROPS
