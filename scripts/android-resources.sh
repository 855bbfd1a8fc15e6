#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AAR dependencies, puts their classes on the class
# path, compiles the app's and the libraries' resources with aapt into R classes and a resource
# apk, and writes the config that tells Robolectric where that apk and the manifest are.
# Arguments: the runtime AAR paths and the test-only AAR paths, each joined by ':'.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# unpack NAME.aar into target/aars/NAME and its classes (and libs/*.jar) into the given folder
unpack() {
    local aar=$1 classes=$2 dir
    dir=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    return 0
}

res_args=()
packages=()
IFS=: read -ra runtime <<< "${1:-}"
for aar in "${runtime[@]}"; do
    [ -n "$aar" ] || continue
    unpack "$aar" "$target/classes"
    dir=$target/aars/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt1 reads <id name=".."/> wrongly; the same id as an item
        grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
IFS=: read -ra tests <<< "${2:-}"
for aar in "${tests[@]}"; do
    [ -n "$aar" ] && unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenrolio.whatsdeleted
EOF
