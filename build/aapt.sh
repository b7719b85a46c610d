#!/bin/bash
# Makes R (app and every AAR package) and the resources apk that Robolectric reads, with Debian's aapt.
# Called by the pom (generate-sources) after the AARs are unpacked into target/aar.
set -e
base="$1"; framework="$2"; t="$base/target"
gen="$t/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"

# core 1.7.0 uses android:lStar (API 31), which the API-29 framework-res lacks: a tiny package "android" adds it.
stub="$t/android-stub"; mkdir -p "$stub/res/values"
cat > "$stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -I "$framework" -F "$t/android-stub.apk" 2>"$t/aapt-stub.log" \
    || { cat "$t/aapt-stub.log" >&2; exit 1; }

res=(-S "$base/src/main/res"); pkgs=()
for d in "$t"/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")

if ! aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
        --min-sdk-version 21 --target-sdk-version 34 -I "$framework" -I "$t/android-stub.apk" \
        "${res[@]}" "${assets[@]}" --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_" 2>"$t/aapt.log"; then
    grep -v 'beyond type entryCount' "$t/aapt.log" >&2; exit 1
fi
