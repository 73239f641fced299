#!/usr/bin/env bash
# Packages the app's resources with those of every AAR it uses, as the Android build would:
# Debian's aapt (v1) writes the resource package that Robolectric loads and the R classes of the
# libraries (the app's own R.java is given, its ids pinned by res/values/public.xml).
# Usage: package-resources.sh <project dir> <build dir> <framework-res.apk> <output .ap_>
set -euo pipefail
project=$1; build=$2; framework=$3; out=$4
work="$build/aar-res"; gen="$build/generated-sources/aar-r"
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen"
sources=(); packages=()
for aar in "$build"/aars/*/*.aar; do
    dir="$work/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    sources+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt v1 predates the <id/> tag and knows framework attributes only up to its framework-res.
find "$work" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>##g' -e 's# android:lStar="[^"]*"##g'
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --non-constant-id --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${sources[@]}" \
    -I "$framework" -F "$out" -J "$gen" --extra-packages "$extra" 2>&1 | grep -v 'libpng warning' || true
[ -f "$out" ] || { echo "aapt failed" >&2; exit 1; }
rm -f "$gen/ir/pelnenex/taxi/R.java"
