#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, lays out the assets, makes R and the
# resource APK with Debian's aapt, and builds the native stand-ins of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}  # the build directory

# 1. AARs: classes into target/classes (test scope into target/test-classes), res kept for aapt.
mkdir -p $T/classes $T/test-classes $T/aar-x
unpack() { # $1 jar, $2 destination
    unzip -qo "$1" -d "$2" -x META-INF/MANIFEST.MF || [ $? -eq 11 ]
}
RES_DIRS=()
PKGS=(com.talretor.mobile.capture com.talretor.genuineidmobilecore com.talretor.genuineidmobilemrz)
for scope in compile test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        x=$T/aar-x/$(basename "$aar" .aar)
        rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unpack "$x/classes.jar" $dest
        for jar in "$x"/libs/*.jar; do [ -e "$jar" ] && unpack "$jar" $dest; done
        if [ $scope = compile ] && [ -d "$x/res" ]; then RES_DIRS+=(-S "$x/res"); fi
        if [ $scope = compile ] && [ -s "$x/R.txt" ]; then
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
        fi
    done
done

# 2. Assets: the project's own, plus the fonts and the OCR language file copied from Debian's packages.
rm -rf $T/assets; mkdir -p $T/assets/fonts $T/assets/talretor_MRZ
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cp /usr/share/fonts/truetype/ocr-a/OCRA.ttf $T/assets/fonts/OCRAStd.ttf
cp /usr/share/fonts/truetype/font-awesome/fontawesome-webfont.ttf $T/assets/fonts/fontawesome-webfont.ttf
cp /usr/share/fonts/truetype/font-awesome/fontawesome-webfont.ttf $T/assets/fonts/fontawesome-webfont_old.ttf
cp /usr/share/tesseract-ocr/5/tessdata/eng.traineddata $T/assets/talretor_MRZ/OCRBplus.traineddata

# 3. R for every package that reads one, and the resource APK Robolectric loads.
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_DIRS[@]}" -A $T/assets \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/app.ap_
# Robolectric lists an asset folder only from a zip directory entry, and aapt writes none.
(cd $T && zip -q app.ap_ $(find assets -mindepth 1 -type d | sed 's|$|/|'))

# 4. Native stand-ins, one library per folder of stubs/native.
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p $T/native
for d in stubs/native/*/; do
    [ -d "$d" ] || continue
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/lib$(basename "$d").so "$d"*.c -lm
done
