#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of each AAR on the class paths
# (test-only AARs on the test one), then makes R for the app and the libraries and the resource
# apk that Robolectric loads, in one aapt call so that their ids match.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aars/unpacked
rm -rf "$out" && mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for kind in main test; do
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$kind" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$out/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            # aapt knows no <id name=…/> shorthand and API 29 has no android:lStar.
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g'
            { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's|android:lStar|lStar|g'
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"}
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.misatec.character.cards
PROPS
