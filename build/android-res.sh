#!/usr/bin/env bash
# Explode AARs, put their classes on the class path, compile resources with aapt 1,
# generate R.java (app + every library package) and Robolectric's test_config.properties.
# Args: basedir targetdir app-package framework-res.apk
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3; FWRES=$4
AARS_MAIN=$TARGET/aar-files/main; AARS_ALL=$TARGET/aar-files/all
X=$TARGET/aar; RJ=$TARGET/generated-sources/r; LIBRES=$TARGET/aar-res
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FWRES" ] || { echo "$FWRES missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$X"

# 1. explode each AAR once; unzip classes.jar (+ libs/*.jar) of main-scope AARs into target/classes,
#    of test-only AARs into target/test-classes
STAMP=$X/.stamp
if [ ! -f "$STAMP" ] || [ -n "$(find "$AARS_ALL" -newer "$STAMP" -name '*.aar')" ]; then
  rm -rf "$X"; mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes"
  for f in "$AARS_ALL"/*.aar; do
    n=$(basename "$f" .aar); d=$X/$n
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    if [ -f "$AARS_MAIN/$n.aar" ]; then out=$TARGET/classes; else out=$TARGET/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
  done
  touch "$STAMP"
fi

# 2. library res dirs (main-scope AARs only) and the packages that need an R class
SARGS=(); PKGS=()
rm -rf "$LIBRES"; mkdir -p "$LIBRES"
for f in "$AARS_MAIN"/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$LIBRES/$n"
    # aapt 1 fixes: <id name=".."/> is aapt2-only syntax; android:lStar (API 31) is not in API-29 framework-res
    find "$LIBRES/$n" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    SARGS+=(-S "$LIBRES/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# 3. aapt 1: resources.ap_ + R.java for $PKG and every library package
rm -rf "$RJ"; mkdir -p "$RJ"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${SARGS[@]}" \
  -I "$FWRES" \
  -F "$TARGET/resources.ap_" \
  -J "$RJ" --extra-packages "$EXTRA"

# 3b. the android:lStar attr was dropped from the styleable: alias the missing R field to the app-namespace lStar
#     (androidx.core ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar)
find "$RJ" -name R.java -exec sed -i \
  's/^\( *public static \(final \)\?int \)ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1ColorStateListItem_android_lStar=\3;/' {} +

# 3c. the app's own R is the hand-written src/main/java/.../R.java (same ids, kept by res/values/public.xml)
rm -f "$RJ/${PKG//.//}/R.java"

# 4. Robolectric binary-resources config on the test class path
TC=$TARGET/generated-test-resources/robolectric/com/android/tools
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
echo "android-res: $(ls "$X" | wc -l) AARs, ${#SARGS[@]} res args, R for $PKG:$EXTRA"
