#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources): puts the classes of every AAR
# dependency on the class path (target/classes) and runs aapt once over the app's and the AARs'
# resources, writing R.java for the app and the extra packages and target/resources.ap_ for Robolectric.
set -euo pipefail
# One run at a time: parallel builds of the same tree share target/.
exec 9>"${TMPDIR:-/tmp}/norlato-aapt.lock"
flock 9
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
work=$target/aar
classes=$target/classes
rdir=$target/generated-sources/r
mkdir -p "$work" "$classes" "$rdir"
res_args=()
packages=(com.norlato.api com.norlato.core fm.feed.android.playersdk)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"
