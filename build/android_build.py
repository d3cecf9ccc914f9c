#!/usr/bin/env python3
"""Android resource step of the Maven build (Debian's aapt v1 stands in for the Android Gradle plugin).

android_build.py BASEDIR TARGET FRAMEWORK_RES_APK ANDROID_ALL_JAR

1. Unpacks each AAR of target/aar/main (classes.jar, libs/*.jar) into target/classes and each of
   target/aar/test into target/test-classes; copies its res/ to target/aar-res, rewritten where aapt v1
   rejects what aapt2 accepts.
2. Builds target/android-ext.apk: a package named android holding the public names of android-all
   (API 35) that Debian's framework-res.apk (API 29) lacks, at their real ids.
3. Runs aapt on the app's res, manifest and assets with every library's res: target/resources.ap_,
   and target/R.txt with the ids.
4. Writes one R.java per library package (target/generated-sources/r) with the ids of R.txt. The app's
   own R stays src/main/java/mx/garrolix/kiosk/R.java, pinned by res/values/public.xml.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target, framework_res, android_all = sys.argv[1:5]
aar_res = os.path.join(target, "aar-res")
r_out = os.path.join(target, "generated-sources", "r")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(target, "tmp.jar")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if (entry.endswith(".class") and not entry.startswith("META-INF/")) or \
                                entry.endswith(".kotlin_module"):
                            j.extract(entry, dest)
                os.remove(jar)


MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
    text = MACRO.sub("", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def inline_macros(text, macros):
    for _ in range(5):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def unpack_res(aar, name):
    dest = os.path.join(aar_res, name)
    with zipfile.ZipFile(aar) as z:
        files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
        contents = {n: z.read(n) for n in files}
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    macros = {}
    for n, data in contents.items():
        if n.startswith("res/values") and n.endswith(".xml"):
            for m in MACRO.finditer(data.decode("utf-8")):
                macros[m.group(1)] = m.group(2).strip()
    for n, data in contents.items():
        path = os.path.join(dest, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if n.endswith(".xml"):
            text = data.decode("utf-8")
            if n.startswith("res/values"):
                text = rewrite_values(text, macros)
            else:
                text = text.replace('"@id/', '"@+id/')
            data = inline_macros(text, macros).encode("utf-8")
        with open(path, "wb") as f:
            f.write(data)
    return package, rtxt, (os.path.join(dest, "res") if files else None)


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", framework_res], capture_output=True,
                         text=True).stdout
    found = re.findall(r"spec resource 0x[0-9a-f]+ android:\^?([a-z]+)(?:-private)?/([A-Za-z0-9_.]+):", out)
    return {f"{kind}/{name}" for kind, name in found}


EXT_TYPES = {"attr", "color", "dimen", "string", "id", "drawable", "integer", "bool"}
STAGED = {"optional", "adServiceTypes", "languageSettingsActivity", "dreamCategory"}


def android_extension():
    apk = os.path.join(target, "android-ext.apk")
    if os.path.exists(apk):
        return apk
    have = framework_names()
    classes = [n[:-6].replace("/", ".") for n in zipfile.ZipFile(android_all).namelist()
               if re.fullmatch(r"android/R\$[a-z]+\.class", n)]
    out = subprocess.run(["javap", "-constants", "-cp", android_all] + classes,
                         capture_output=True, text=True, check=True).stdout
    kind, public, values = None, [], []
    for line in out.splitlines():
        m = re.match(r"public (?:static )?final class android\.R\$([a-z]+)", line.strip())
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static final int (\w+) = (-?\d+);", line)
        if not m or kind not in EXT_TYPES or m.group(1) in STAGED:
            continue
        name, rid = m.group(1), int(m.group(2)) & 0xffffffff
        if f"{kind}/{name}" in have or rid >> 24 != 0x01:
            continue
        public.append(f'  <public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
        values.append({
            "attr": f'  <attr name="{name}" format="reference|string|integer|boolean|color|float|dimension|fraction"/>',
            "color": f'  <color name="{name}">#00000000</color>',
            "dimen": f'  <dimen name="{name}">0dp</dimen>',
            "string": f'  <string name="{name}">{name}</string>',
            "id": f'  <item type="id" name="{name}"/>',
            "drawable": f'  <drawable name="{name}">#00000000</drawable>',
            "integer": f'  <integer name="{name}">0</integer>',
            "bool": f'  <bool name="{name}">false</bool>',
        }[kind])
    src = os.path.join(target, "android-ext")
    shutil.rmtree(src, ignore_errors=True)
    os.makedirs(os.path.join(src, "res", "values"))
    with open(os.path.join(src, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    for file, lines in (("values.xml", values), ("public.xml", public)):
        with open(os.path.join(src, "res", "values", file), "w") as f:
            f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")
    run_aapt(["aapt", "package", "-f", "-x", "-M", os.path.join(src, "AndroidManifest.xml"),
              "-S", os.path.join(src, "res"), "-I", framework_res, "-F", apk])
    return apk


def run_aapt(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    noise = ("ResourceType W", "Package not found for resource #01")
    for line in (p.stdout + p.stderr).splitlines():
        if not any(n in line for n in noise):
            print(line)
    if p.returncode != 0:
        sys.exit(f"aapt failed ({p.returncode})")


def parse_rtxt(text):
    entries = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3])
    return entries


def write_library_r(package, rtxt, app):
    by_type = {}
    for (kind, name), (jtype, _) in parse_rtxt(rtxt).items():
        if (kind, name) in app:
            by_type.setdefault(kind, []).append((app[(kind, name)][0], name, app[(kind, name)][1]))
    path = os.path.join(r_out, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"/* Written by build/android_build.py from the library's R.txt. */\npackage {package};\n\n"
                "public final class R {\n")
        for kind in sorted(by_type):
            f.write(f"  public static final class {kind} {{\n")
            for jtype, name, value in sorted(by_type[kind], key=lambda e: e[1]):
                f.write(f"    public static {jtype} {name} = {value};\n")
            f.write("  }\n")
        f.write("}\n")


def main():
    shutil.rmtree(aar_res, ignore_errors=True)
    shutil.rmtree(r_out, ignore_errors=True)
    libraries = []
    main_dir = os.path.join(target, "aar", "main")
    for aar in sorted(os.listdir(main_dir)):
        unpack_classes(os.path.join(main_dir, aar), os.path.join(target, "classes"))
        libraries.append(unpack_res(os.path.join(main_dir, aar), aar[:-4]))
    test_dir = os.path.join(target, "aar", "test")
    for aar in sorted(os.listdir(test_dir)) if os.path.isdir(test_dir) else []:
        unpack_classes(os.path.join(test_dir, aar), os.path.join(target, "test-classes"))

    ext = android_extension()
    src_main = os.path.join(base, "src", "main")
    manifest = os.path.join(src_main, "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(src_main, "res")]
    for _, _, res in libraries:
        if res:
            cmd += ["-S", res]
    if os.path.isdir(os.path.join(src_main, "assets")):
        cmd += ["-A", os.path.join(src_main, "assets")]
    app_r = os.path.join(target, "aapt-r")
    os.makedirs(app_r, exist_ok=True)
    cmd += ["-I", framework_res, "-I", ext, "-J", app_r, "--output-text-symbols", target,
            "-F", os.path.join(target, "resources.ap_")]
    run_aapt(cmd)

    app = {k: (v[0], v[1]) for k, v in parse_rtxt(open(os.path.join(target, "R.txt")).read()).items()}
    merged = {}
    for package, rtxt, _ in libraries:
        merged[package] = merged.get(package, "") + rtxt + "\n"
    for package, rtxt in merged.items():
        if rtxt.strip():
            write_library_r(package, rtxt, app)

    props = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                "android_custom_package=mx.garrolix.kiosk\n")


main()
