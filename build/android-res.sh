#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX/Material AARs listed by the
# dependency plugin, links their resources with the app's through Debian's aapt, compiles the R
# classes, and writes the file through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
# $1: the list the dependency plugin wrote; $2: where the AARs' classes go
unpack() {
    local aar dir
    for aar in $(tr ':' ' ' < "$1"); do
        dir=$t/aar/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        if [ "$2" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # what aapt v1 can't read: <id name=""/>, format= on android: attrs, forward @id/ refs
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$t/aars-main.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$t/gen" -F "$t/app.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_assets=$base/src/main/assets
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dalrazo.gaokaoword
EOF
