#!/usr/bin/env bash
# Resource step of the Maven build (pom.xml runs it after copying the libraries to target/libs):
# unpacks the aars and jars into target/classes, runs Debian's aapt over the app's res and the
# aars' res, compiles the libraries' R classes and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for lib in "$t"/libs/*; do
    name=$(basename "${lib%.*}")
    classes=$t/classes
    case $name in monitor-*|espresso-*) classes=$t/test-classes ;; esac
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -d "$classes"
        continue
    fi
    unzip -qo "$lib" -d "$t/aar/$name"
    unzip -qo "$t/aar/$name/classes.jar" -d "$classes"
    if [[ -d $t/aar/$name/res ]]; then
        # Forms that aapt v1 rejects, rewritten in these copies only.
        find "$t/aar/$name/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/"@id\//"@+id\//g' {} +
        res+=(-S "$t/aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java files are these two packages' R classes.
rm "$t/gen/com/example/vibranium/R.java" "$t/gen/androidx/fragment/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.vibranium
PROPERTIES
