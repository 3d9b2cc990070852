#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes or target/test-classes, resources for aapt) and runs Debian's aapt
# to generate R for the app and each AAR package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not read <id name="x"/> in values files
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
        unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d target/classes 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# AARs that only the tests use (Robolectric's androidx.test): classes for the test class path
mkdir -p target/test-classes
for aar in "$aars"-test/*.aar; do
    [ -e "$aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > target/test-aar-classes.jar
    unzip -q -o target/test-aar-classes.jar -d target/test-classes
done
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
mkdir -p src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" -F target/resources.ap_
