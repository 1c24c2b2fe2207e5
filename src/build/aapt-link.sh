#!/bin/bash
# Explodes the AARs copied by maven-dependency-plugin, normalizes their res/ for aapt1
# (Debian's aapt 10), links app res + all AAR res against framework-res.apk and writes
#   target/generated-sources/aapt/**/R.java   (app package + one R per library package, same ids)
#   target/aapt/resources.ap_                 (binary resources for Robolectric)
#   target/classes, target/test-classes        (contents of each AAR's classes.jar)
# usage: aapt-link.sh <basedir> <targetdir>
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

EX=$T/aar-exploded; GEN=$T/generated-sources/aapt.new; OUT=$T/aapt.new
# classes of deleted sources must not stay on the class path: target/classes is rebuilt on every build
rm -rf "$EX" "$GEN" "$OUT" "$T/classes" "$T/kotlin-classes"; mkdir -p "$EX" "$GEN" "$OUT" "$T/classes" "$T/test-classes"

res_args=(); pkgs=()
explode() { # $1 = aar file, $2 = where classes.jar content goes
  local aar=$1 dest=$2 n d p
  n=$(basename "$aar" .aar); d=$EX/$n; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'res/*' AndroidManifest.xml R.txt classes.jar 'libs/*.jar' 2>/dev/null || true
  # the old support library's res repeats androidx core's attrs in other formats: take its classes only
  case $n in support-*) rm -rf "$d/res" "$d/R.txt" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
  done
  if [ -d "$d/res" ]; then
    # aapt1 cannot resolve configurations for API levels above the framework it links against (29)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$p" ]; then pkgs+=("$p"); fi
}
# aar/all = every AAR of the test class path; aar/main = those of the runtime class path
for a in "$T"/aar/all/*.aar; do
  if [ -f "$T/aar/main/$(basename "$a")" ]; then explode "$a" "$T/classes"; else explode "$a" "$T/test-classes"; fi
done

# AAR res is compiled for aapt2; rewrite the few constructs aapt1 rejects
find "$EX" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
# aapt1 rejects forward references to ids that are declared later (@+id) in the same file
find "$EX" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

extra=$(IFS=:; echo "${pkgs[*]}")
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$extra"
rm -rf "$T/generated-sources/aapt" "$T/aapt"
mv "$GEN" "$T/generated-sources/aapt"; mv "$OUT" "$T/aapt"
[ -n "${VERBOSE:-}" ] && echo "aapt: linked $(( ${#res_args[@]} / 2 + 1 )) res dirs, R.java for app + ${#pkgs[@]} library packages" || true
