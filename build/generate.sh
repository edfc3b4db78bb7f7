#!/bin/bash
# Run by Maven in generate-sources, after copy-dependencies has put the androidx AARs in
# target/aar. It puts their classes on the class path (target/classes), links the app's
# resources with theirs through Debian's aapt (the R classes of the libraries and the
# resource table that Robolectric loads), and builds the native core stand-in in stubs/
# for this machine. Argument: the JDK home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-x
mkdir -p $out/aar-x $out/classes $out/generated-sources/r $out/native $out/test-classes/com/android/tools
res=()
packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $out/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt takes ids declared in values only as <item type="id">.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ "$package" != androidx.appcompat ]; then packages+=("$package"); fi
    fi
done

# --custom-package keeps aapt from writing com.galterix.zentry.R over src/main/java's R.java.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $out/zentry.ap_ -J $out/generated-sources/r \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$out/zentry.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galterix.zentry
PROPERTIES

gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
    -o $out/native/libzentrycore.so stubs/zentrycore.c -lcjson
