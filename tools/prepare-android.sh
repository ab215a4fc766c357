#!/usr/bin/env bash
# Unpack the AARs that maven-dependency-plugin copied to target/aars (their classes reach the class path
# through the pom's script) and compile app + library resources with Debian's aapt (v1).
# usage: prepare-android.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
B=$1; T=$2; FW=$3
X=$T/aar                     # one folder per AAR
GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN"

pkgs=(); sdirs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n
  mkdir -p "$d"; unzip -q -o "$a" -d "$d" AndroidManifest.xml 'res/*' 2>/dev/null || [ $? -eq 11 ]
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sdirs+=(-S "$d/res"); pkgs+=("$pkg")
  fi
done

# aapt 10 links against the API 29 framework-res: list the android: attrs it knows, rewrite what it can't read
A=$T/aapt; mkdir -p "$A"; rm -f "$A/shims.txt"
aapt dump resources "$FW" | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' | sort -u > "$A/fw-attrs.txt"
python3 "$B/tools/aapt1-compat.py" res "$A/fw-attrs.txt" "$A/shims.txt" "$X"/*/res
# the app's own res: copied, so the sources stay as they are
rm -rf "$A/app-res"; cp -r "$B/src/main/res" "$A/app-res"
python3 "$B/tools/aapt1-compat.py" res "$A/fw-attrs.txt" "$A/shims.txt" "$A/app-res"
python3 "$B/tools/aapt1-compat.py" manifest "$A/fw-attrs.txt" "$B/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" \
  -I "$FW" \
  -S "$A/app-res" "${sdirs[@]}" \
  $( [ -d "$B/src/main/assets" ] && echo -A "$B/src/main/assets" ) \
  -F "$T/resources.ap_" \
  -J "$GEN" \
  --extra-packages "$extra"
set +x
python3 "$B/tools/aapt1-compat.py" shim "$A/shims.txt" "$GEN"
# the app keeps its committed R.java (fixed ids via res/values/public.xml): drop aapt's copy
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
rm -f "$GEN/${app_pkg//.//}/R.java"
echo "prepare-android: $(ls "$T"/aars | wc -l) AARs, R classes for: $extra"
# copy-dependencies never deletes: drop the copies so a later build can't pick up a stale AAR
rm -rf "$T/aars"
