#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class paths and makes the R classes with aapt:
# each AAR's classes.jar is unpacked into target/classes (test AARs into target/test-classes),
# their resources go to aapt with the app's, and the R.java files are compiled into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/gen-r"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/gen-r"
packages=()
resdirs=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    work="$T/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' -d "$work" 2>/dev/null || true
    if [ -f "$work/classes.jar" ]; then
      unzip -qo "$work/classes.jar" -d "$out"
    fi
    if [ "$kind" = main ] && [ -s "$work/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
      if [ -d "$work/res" ]; then
        # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
        find "$work/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/android:lStar/d' {} +
        resdirs+=(-S "$work/res")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -J "$T/gen-r" -F "$T/app.ap_" --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name '*.java')
