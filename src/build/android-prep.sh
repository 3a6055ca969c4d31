#!/usr/bin/env bash
# Android build step, run by exec-maven-plugin in generate-sources.
# Usage: android-prep.sh <project.basedir> <project.build.directory> <java.home>
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
base=$1 target=$2 jdk=$3

# 1. AARs (copied by maven-dependency-plugin to target/aar/{main,test}/*.aar): unzip each one,
#    put its classes.jar (and libs/*.jar) into target/classes or target/test-classes, and
#    collect its res dir and, if its code uses R (non-empty R.txt), its package name.
res=() packages=()
for scope in main test; do
  if [ "$scope" = main ]; then out=$target/classes; else out=$target/test-classes; fi
  mkdir -p "$out"
  for file in "$target/aar/$scope"/*.aar; do
    [ -f "$file" ] || continue
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then res+=(-S "$aar/res"); fi
    if [ -s "$aar/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
      # com.chad.library keeps the R$string of the first commit (src/main/java/com/chad/library)
      if [ "$pkg" != com.chad.library ]; then packages+=("$pkg"); fi
    fi
  done
done
# some AAR jars store Unix mode 000 for their entries: make the extracted classes readable
chmod -R u+rwX,go+rX "$target/classes" "$target/test-classes"

# 2. aapt: R.java for the app package and for every library package, and the resource APK
gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" \
  -F "$target/resources.ap_"

# 3. compile the R classes into target/classes, where kotlinc, javac and surefire all see them
"$jdk/bin/javac" -nowarn --release 8 -d "$target/classes" $(find "$gen" -name '*.java')
