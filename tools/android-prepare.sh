#!/usr/bin/env bash
# Prepares an old-style (android.support.*) Android app for a plain-Maven build:
#   1. puts every AAR's classes.jar (and libs/*.jar) on the class path by unzipping them
#      into target/classes (test-scope AARs into target/test-classes),
#   2. runs Debian's aapt over the app's res/ plus every AAR's res/, generating R.java for
#      the app and for each library package, and a binary resources apk,
#   3. writes com/android/tools/test_config.properties so Robolectric finds that apk.
# Called by exec-maven-plugin in generate-sources; arg: <basedir>
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
AAR_MAIN="$T/aar/main"          # *.aar copied here by maven-dependency-plugin (compile+runtime)
AAR_TEST="$T/aar/test"          # *.aar copied here by maven-dependency-plugin (all scopes)
OUT="$T/android"
GEN="$T/generated-sources/r"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

# --- 0. tools (.ci/run installs them with apt-get) -------------------------------------
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "[android-prepare] ERROR: need 'aapt' and '$FRAMEWORK_RES':" \
       "run: sudo apt-get install aapt android-framework-res" >&2
  exit 1
fi

unzip_to() {  # unzip_to <zip> <dir> [unzip args...]   (unzip if present, else the JDK's jar tool)
  local zip=$1 dir=$2 rc=0; shift 2
  mkdir -p "$dir"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qqo "$zip" -d "$dir" "$@" >/dev/null 2>&1 || rc=$?
    # 11 = "nothing matched -x META-INF/*", i.e. the jar simply has no META-INF
    if [ $rc -ne 0 ] && [ $rc -ne 11 ]; then echo "[android-prepare] unzip $zip failed ($rc)" >&2; exit 1; fi
  else
    (cd "$dir" && jar xf "$zip")
  fi
}
extract() {  # extract <jar> <classes dir>: everything but META-INF
  if command -v unzip >/dev/null 2>&1; then
    unzip_to "$1" "$2" -x 'META-INF/*'
  else
    local tmp; tmp=$(mktemp -d)
    unzip_to "$1" "$tmp" && rm -rf "$tmp/META-INF" && cp -R "$tmp/." "$2/" && rm -rf "$tmp"
  fi
}

# --- 1. classes ------------------------------------------------------------------------
mkdir -p "$T/classes" "$T/test-classes" "$OUT" "$GEN"
shopt -s nullglob
for aar in "$AAR_MAIN"/*.aar "$AAR_TEST"/*.aar; do
  rm -rf "${aar%.aar}"
  unzip_to "$aar" "${aar%.aar}"
done
res_args=()
packages=()
for dir in "$AAR_MAIN"/*/; do
  dir=${dir%/}
  [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$T/classes"
  for j in "$dir"/libs/*.jar; do extract "$j" "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for dir in "$AAR_TEST"/*/; do
  dir=${dir%/}
  [ -e "$AAR_MAIN/$(basename "$dir").aar" ] && continue   # already on the main class path
  [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$T/test-classes"
  for j in "$dir"/libs/*.jar; do extract "$j" "$T/test-classes"; done
done

# --- 2. resources ----------------------------------------------------------------------
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n1)
extra=$(printf '%s\n' "${packages[@]}" | grep -vxF "$APP_PKG" | sort -u | paste -sd: -)

# The "merged" manifest is the app's own (it holds <uses-sdk>, which Robolectric reads).
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

rm -rf "$GEN" && mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# --- 3. Robolectric build-system config ------------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "[android-prepare] R.java for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages; apk: $OUT/resources.ap_"
