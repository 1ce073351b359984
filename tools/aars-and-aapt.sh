#!/bin/bash
# Run by Maven at generate-sources, in target/: unzips the AARs that copy-dependencies left in
# aar/main and aar/test onto the class paths (classes/, test-classes/), then makes R and the
# compiled resources (resources.ap_) with Debian's aapt.
# Arguments: the project's base directory, the framework-res.apk, the R output folder.
set -e
base=$1 framework=$2 out=$3
unpack() {
  for aar in aar/$1/*.aar; do
    d=aar/x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
mkdir -p classes test-classes "$out"
unpack main classes
unpack test test-classes
res=() pkgs=''
for d in aar/x/*; do
  [ -d "$d/res" ] || continue
  # aapt 10 does not know the <id name="x"/> shorthand.
  sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -S "$base/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}" -J "$out" -F resources.ap_
