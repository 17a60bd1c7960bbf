#!/usr/bin/env python3
"""Build step for Maven: unpacks the AARs, makes the R classes and resources.ap_ with Debian's aapt,
and writes Robolectric's test_config.properties. Usage: prepare_android.py <project dir> <target dir>"""
import os, re, shutil, subprocess, sys, zipfile

project, target = sys.argv[1], sys.argv[2]
aars = os.path.join(target, 'aars')
unpacked = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
gen = os.path.join(target, 'generated-sources', 'r')
ANDROID = '{http://schemas.android.com/apk/res/android}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def expand_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith('/') or entry.upper().startswith('META-INF/MANIFEST') or entry.endswith(('.SF', '.RSA')):
                continue
            z.extract(entry, into)


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(unpacked, name)
    stamp = os.path.join(folder, '.unpacked')
    if not os.path.exists(stamp):
        shutil.rmtree(folder, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(folder)
        open(stamp, 'w').close()
    libs = os.path.join(folder, 'libs')
    jars = [os.path.join(folder, 'classes.jar')] + ([os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else [])
    if not os.path.exists(expanded):
        for jar in jars:
            if os.path.exists(jar):
                expand_jar(jar, classes)
    return folder


def rewrite_res(folder, name):
    """Copies a library's res/ with the two rewrites that this older aapt needs."""
    source = os.path.join(folder, 'res')
    copy = os.path.join(target, 'aar-res', name)
    shutil.rmtree(copy, ignore_errors=True)
    shutil.copytree(source, copy)
    for root, _, files in os.walk(copy):
        for f in files:
            if not f.endswith('.xml') or not os.path.basename(root).startswith('values'):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)
    return copy


def components(manifest):
    """The <application> children of a library manifest, with tools: attributes dropped."""
    text = open(manifest, encoding='utf-8').read()
    body = re.search(r'<application[^>]*?(?:/>|>(.*?)</application>)', text, re.S)
    if not body or not body.group(1):
        return []
    inner = re.sub(r'\s+tools:[\w]+="[^"]*"', '', body.group(1))
    inner = re.sub(r'<!--.*?-->', '', inner, flags=re.S)
    return re.findall(r'<(activity|provider|service|receiver|meta-data)\b(.*?)(?:/>|>(.*?)</\1>)', inner, re.S)


os.makedirs(classes, exist_ok=True)
# The AARs' classes go first on every classpath through target/classes; they are expanded once.
expanded = os.path.join(classes, '.aar-classes')
res_dirs, packages, merged, seen = [], [], {}, []
for aar in sorted(f for f in os.listdir(aars) if f.endswith('.aar')):
    folder = unpack(os.path.join(aars, aar))
    manifest = os.path.join(folder, 'AndroidManifest.xml')
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    if os.path.isdir(os.path.join(folder, 'res')) and os.path.exists(os.path.join(folder, 'R.txt')):
        res_dirs.append(rewrite_res(folder, aar[:-4]))
        packages.append(package)
    for kind, attrs, inner in components(manifest):
        key = re.search(r'android:name="([^"]+)"', attrs).group(1)
        attrs = attrs.replace('${applicationId}', 'com.ralnenia.smarthomepanel')
        if key in merged:
            # The same component from several libraries (androidx.startup): their children are merged.
            merged[key] = (kind, merged[key][1], merged[key][2] + (inner or ''))
        else:
            merged[key] = (kind, attrs, inner or '')
            seen.append(key)

open(expanded, 'w').close()
app_manifest = open(os.path.join(project, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8').read()
extra = ''.join('\n        <%s%s>%s</%s>' % (merged[k][0], merged[k][1].rstrip(), merged[k][2], merged[k][0]) for k in seen
                if 'android:name="%s"' % k not in app_manifest)
merged_manifest = os.path.join(target, 'AndroidManifest.xml')
open(merged_manifest, 'w', encoding='utf-8').write(app_manifest.replace('</application>', extra + '\n    </application>'))

os.makedirs(gen, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', merged_manifest,
           '-I', FRAMEWORK, '-S', os.path.join(project, 'src', 'main', 'res')]
for d in res_dirs:
    command += ['-S', d]
command += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)
# The given R.java keeps the app's ids (public.xml pins the same ones): aapt's copy is dropped.
os.remove(os.path.join(gen, 'com', 'ralnenia', 'smarthomepanel', 'R.java'))

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ralnenia.smarthomepanel\n'
            % (merged_manifest, os.path.join(target, 'resources.ap_')))
