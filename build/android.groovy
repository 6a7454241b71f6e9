// The Android build steps Maven lacks, run at `initialize`:
// 1. unpacks every AAR dependency and puts its classes.jar (and libs/*.jar) on the class path;
// 2. compiles src/main/res with the AARs' resources through aapt (Debian's aapt and
//    framework-res.apk) into target/lantern.ap_ and R classes for each library package;
// 3. writes Robolectric's test_config.properties, which points it at the manifest and the .ap_.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def gen = new File(target, 'generated-sources/aapt')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}

// aapt 1 reads neither aapt 2's <id> tags nor attributes newer than framework-res (API 29).
def fixValues = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
            .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (fixed != text) f.write(fixed, 'UTF-8')
    }
}

def added = []
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.exists()) fixValues(res)
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def art = new DefaultArtifact(a.groupId, a.artifactId + (i ? "-lib$i" : '-classes'), a.version,
            a.scope, 'jar', null, jarHandler)
        art.file = jar
        added << art
    }
    if (a.scope != 'test') {
        def res = new File(dir, 'res')
        if (res.exists() && res.list().length) resDirs << res
        def manifest = new File(dir, 'AndroidManifest.xml')
        if (manifest.exists()) packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}
def all = new LinkedHashSet(project.artifacts)
all.addAll(added)
project.setResolvedArtifacts(all)

def ap = new File(target, 'lantern.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def inputs = [manifest] + new File(base, 'src/main/res').listFiles().toList()
def stale = !ap.exists() || !gen.exists() ||
    [manifest, new File(base, 'src/main/res')].any { f ->
        def newest = 0L
        f.isDirectory() ? f.eachFileRecurse { newest = Math.max(newest, it.lastModified()) } : (newest = f.lastModified())
        newest > ap.lastModified()
    }
if (stale) {
    gen.deleteDir()
    gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', frameworkRes, '-F', ap.path, '-J', gen.path,
               '-S', new File(base, 'src/main/res').path]
    resDirs.each { cmd += ['-S', it.path] }
    cmd += ['--extra-packages', packages.unique().findAll { it != 'lantern.tv' }.join(':')]
    def proc = cmd.execute()
    def err = new StringBuffer()
    proc.consumeProcessErrorStream(err)
    proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
    // src/main/java/lantern/tv/R.java holds the app's ids (pinned by res/values/public.xml).
    new File(gen, 'lantern/tv/R.java').delete()
    // androidx.core reads this field; aapt 1 can't compile the attribute, so it aliases lStar.
    def coreR = new File(gen, 'androidx/core/R.java')
    if (coreR.exists()) {
        coreR.write(coreR.getText('UTF-8').replaceFirst(
            /(public static final int ColorStateListItem_lStar=\d+;)/,
            '$1\n        public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;'), 'UTF-8')
    }
}
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${ap.absolutePath}
android_custom_package=lantern.tv
"""
