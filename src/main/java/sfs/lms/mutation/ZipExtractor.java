/*
 * Extracts every entry of a zip archive into a destination directory. unzip first drains the
 * archive's Enumeration into a Scala List, through an Iterator adapter. extractEntries then walks
 * that list: it skips names that resolve outside the destination, creates directories, and streams
 * file contents through a 4096-byte buffer held by the object. Opening an entry and reading a
 * chunk are wrapped as Scala functions that call back into INSTANCE. Checked exceptions anywhere
 * in the chain are rethrown unchanged without being declared.
 */
package sfs.lms.mutation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import scala.Function0;
import scala.Function1;
import scala.Function2;
import scala.MatchError;
import scala.Option;
import scala.PartialFunction;
import scala.Predef;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.BufferedIterator;
import scala.collection.GenTraversableOnce;
import scala.collection.Iterator;
import scala.collection.Iterator$class;
import scala.collection.Seq;
import scala.collection.Traversable;
import scala.collection.TraversableOnce$class;
import scala.collection.generic.CanBuildFrom;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.IndexedSeq;
import scala.collection.immutable.List;
import scala.collection.immutable.Map;
import scala.collection.immutable.Set;
import scala.collection.immutable.Stream;
import scala.collection.immutable.Vector;
import scala.collection.mutable.Buffer;
import scala.math.Numeric;
import scala.math.Ordering;
import scala.reflect.ClassTag;
import scala.runtime.AbstractFunction1;

public final class ZipExtractor {
    /**
     * Created eagerly when the class loads. The private constructor stores the object into
     * INSTANCE again, so the reader and streamer functions that call INSTANCE reach this same
     * object.
     */
    public static ZipExtractor INSTANCE = new ZipExtractor();

    private ZipExtractor() {
        INSTANCE = this;
    }

    private int getBufferSize() {
        return bufferSize;
    }

    /**
     * The finally block closes both streams even when a read or write fails. Input is closed
     * first; if that close throws, output.close is not reached.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            Function1<byte[], Tuple2<Object, byte[]>> reader = createChunkReader(input);
            copyChunks(reader, output);
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Loops until the reader reports a negative count, which InputStream.read returns at end of
     * stream. Each pass writes only the first bytesRead bytes of the buffer. For a 10000-byte
     * entry, reads may return 4096, 4096 and 1808, which are written in turn, and then -1 ends the
     * loop. A read of 0 writes nothing and loops again. The method returns true whenever it
     * returns.
     */
    private boolean copyChunks(Function1<byte[], Tuple2<Object, byte[]>> reader, OutputStream output) {
        try {
            while (true) {
                Tuple2<Object, byte[]> readResult = reader.apply(getBuffer());
                // A null result raises MatchError, the same failure a Scala pattern match gives
                // when no case fits.
                if (readResult == null) {
                    throw new MatchError(readResult);
                }
                Tuple2<Object, byte[]> tuple = new Tuple2<>(readResult._1(), readResult._2());
                // The count comes back boxed in an Object slot, so it is cast to Integer and
                // unboxed here.
                int bytesRead = (Integer) tuple._1();
                byte[] data = (byte[]) tuple._2();
                if (bytesRead < 0) {
                    return true;
                }
                output.write(data, 0, bytesRead);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Adapts a java.util.Enumeration to a Scala Iterator. Only hasNext and next touch the
     * enumeration. Every other member forwards to the Iterator$class and TraversableOnce$class
     * implementations, which are built on those two, so each such call consumes elements exactly
     * as a normal Scala iterator would.
     */
    private Iterator enumerationToIterator(Enumeration enumeration) {
        return new Iterator() {
            {
                // Runs the trait initializers that a Scala class mixing in TraversableOnce and
                // Iterator would run on construction, in the same order: parent trait first.
                TraversableOnce$class.$init$(this);
                Iterator$class.$init$(this);
            }

            public Iterator.GroupedIterator sliding(int size, int step) {
                return Iterator$class.sliding(this, size, step);
            }

            @Override
            public Set toSet() {
                return TraversableOnce$class.toSet(this);
            }

            // Returns two iterators that share a queue of elements buffered from this one. After
            // this call, only the returned pair should be advanced.
            public Tuple2 duplicate() {
                return Iterator$class.duplicate(this);
            }

            public Object minBy(Function1 fn, Ordering ord) {
                return TraversableOnce$class.minBy(this, fn, ord);
            }

            public boolean contains(Object elem) {
                return Iterator$class.contains(this, elem);
            }

            public Object aggregate(Function0 zero, Function2 seqOp, Function2 combOp) {
                return TraversableOnce$class.aggregate(this, zero, seqOp, combOp);
            }

            public Option reduceRightOption(Function2 op) {
                return TraversableOnce$class.reduceRightOption(this, op);
            }

            public boolean exists(Function1 predicate) {
                return Iterator$class.exists(this, predicate);
            }

            public scala.collection.mutable.StringBuilder addString(scala.collection.mutable.StringBuilder builder) {
                return TraversableOnce$class.addString(this, builder);
            }

            // Iterator's default reports a definite size only when no elements remain, because the
            // remaining count of the enumeration cannot be known without reading it.
            public boolean hasDefiniteSize() {
                return Iterator$class.hasDefiniteSize(this);
            }

            public Option reduceOption(Function2 op) {
                return TraversableOnce$class.reduceOption(this, op);
            }

            @Override
            public Object toArray(ClassTag tag) {
                return TraversableOnce$class.toArray(this, tag);
            }

            public Iterator map(Function1 fn) {
                return Iterator$class.map(this, fn);
            }

            // Asks the enumeration without advancing it, so hasNext can be called any number of
            // times between next calls.
            @Override
            public boolean hasNext() {
                return enumeration.hasMoreElements();
            }

            public Iterator patch(int from, Iterator patchElems, int replaced) {
                return Iterator$class.patch(this, from, patchElems, replaced);
            }

            public Iterator flatMap(Function1 fn) {
                return Iterator$class.flatMap(this, fn);
            }

            public Iterator dropWhile(Function1 predicate) {
                return Iterator$class.dropWhile(this, predicate);
            }

            public Iterator zipWithIndex() {
                return Iterator$class.zipWithIndex(this);
            }

            // Supplies sliding's default step of 1 when a caller gives only the window size.
            public int sliding$default$2() {
                return Iterator$class.sliding$default$2(this);
            }

            public Object reduceLeft(Function2 op) {
                return TraversableOnce$class.reduceLeft(this, op);
            }

            public boolean nonEmpty() {
                return TraversableOnce$class.nonEmpty(this);
            }

            // from and until count from the current position, not from the start of the
            // enumeration.
            public Iterator slice(int from, int until) {
                return Iterator$class.slice(this, from, until);
            }

            public Iterator collect(PartialFunction pf) {
                return Iterator$class.collect(this, pf);
            }

            public Iterator filter(Function1 predicate) {
                return Iterator$class.filter(this, predicate);
            }

            public void copyToArray(Object xs, int start, int len) {
                Iterator$class.copyToArray(this, xs, start, len);
            }

            // Pads the shorter side with thisElem or thatElem, so the result runs until both
            // iterators end.
            public Iterator zipAll(Iterator that, Object thisElem, Object thatElem) {
                return Iterator$class.zipAll(this, that, thisElem, thatElem);
            }

            // Counts by reading every remaining element, so the iterator is exhausted afterwards.
            public int length() {
                return Iterator$class.length(this);
            }

            // The other iterator arrives as a Function0, so it is not created until this one runs
            // out.
            public Iterator $plus$plus(Function0 that) {
                return Iterator$class.$plus$plus(this, that);
            }

            public Object product(Numeric num) {
                return TraversableOnce$class.product(this, num);
            }

            // Like length, this drains the enumeration; a second call on the same iterator returns
            // 0.
            public int size() {
                return TraversableOnce$class.size(this);
            }

            // The stream is lazy: elements are pulled from the enumeration only as the stream is
            // forced, and once pulled they are kept by the stream.
            public Stream toStream() {
                return Iterator$class.toStream(this);
            }

            public void foreach(Function1 fn) {
                Iterator$class.foreach(this, fn);
            }

            public Object max(Ordering ord) {
                return TraversableOnce$class.max(this, ord);
            }

            public Iterator scanLeft(Object zero, Function2 op) {
                return Iterator$class.scanLeft(this, zero, op);
            }

            public String mkString(String start, String sep, String end) {
                return TraversableOnce$class.mkString(this, start, sep, end);
            }

            public Tuple2 span(Function1 predicate) {
                return Iterator$class.span(this, predicate);
            }

            public Object $div$colon(Object zero, Function2 op) {
                return TraversableOnce$class.$div$colon(this, zero, op);
            }

            @Override
            public String mkString() {
                return TraversableOnce$class.mkString(this);
            }

            // Iterator's default answers false, since elements taken from the enumeration cannot
            // be read again.
            public boolean isTraversableAgain() {
                return Iterator$class.isTraversableAgain(this);
            }

            public Object min(Ordering ord) {
                return TraversableOnce$class.min(this, ord);
            }

            public void copyToBuffer(Buffer dest) {
                TraversableOnce$class.copyToBuffer(this, dest);
            }

            public Buffer toBuffer() {
                return TraversableOnce$class.toBuffer(this);
            }

            @Override
            public Traversable toTraversable() {
                return Iterator$class.toTraversable(this);
            }

            public int count(Function1 predicate) {
                return TraversableOnce$class.count(this, predicate);
            }

            // Used by unzip to drain the enumeration into an immutable List, keeping the order in
            // which the archive yields its entries.
            @Override
            public List toList() {
                return TraversableOnce$class.toList(this);
            }

            public Iterator padTo(int len, Object elem) {
                return Iterator$class.padTo(this, len, elem);
            }

            @Override
            public Object next() {
                // At the end, nextElement throws NoSuchElementException, which is the same failure
                // a Scala iterator gives past its last element.
                return enumeration.nextElement();
            }

            // Wraps this iterator with one element of lookahead through head. After this call,
            // only the buffered wrapper should be advanced.
            public BufferedIterator buffered() {
                return Iterator$class.buffered(this);
            }

            @Override
            public scala.collection.Iterable toIterable() {
                return TraversableOnce$class.toIterable(this);
            }

            public int indexWhere(Function1 predicate) {
                return Iterator$class.indexWhere(this, predicate);
            }

            public Iterator filterNot(Function1 predicate) {
                return Iterator$class.filterNot(this, predicate);
            }

            public Object maxBy(Function1 fn, Ordering ord) {
                return TraversableOnce$class.maxBy(this, fn, ord);
            }

            public Iterator withFilter(Function1 predicate) {
                return Iterator$class.withFilter(this, predicate);
            }

            public Iterator scanRight(Object zero, Function2 op) {
                return Iterator$class.scanRight(this, zero, op);
            }

            public Iterator.GroupedIterator grouped(int size) {
                return Iterator$class.grouped(this, size);
            }

            public boolean corresponds(GenTraversableOnce that, Function2 predicate) {
                return Iterator$class.corresponds(this, that, predicate);
            }

            public Iterator takeWhile(Function1 predicate) {
                return Iterator$class.takeWhile(this, predicate);
            }

            public Iterator take(int n) {
                return Iterator$class.take(this, n);
            }

            @Override
            public Seq toSeq() {
                return TraversableOnce$class.toSeq(this);
            }

            // Pairs elements until either side runs out; leftover elements of the longer side are
            // not read.
            public Iterator zip(Iterator that) {
                return Iterator$class.zip(this, that);
            }

            public void copyToArray(Object xs, int start) {
                TraversableOnce$class.copyToArray(this, xs, start);
            }

            public Tuple2 partition(Function1 predicate) {
                return Iterator$class.partition(this, predicate);
            }

            public Iterator drop(int n) {
                // Skips up to n elements by reading and discarding them. Asking for more than
                // remain simply leaves an empty iterator.
                return Iterator$class.drop(this, n);
            }

            public Vector toVector() {
                return TraversableOnce$class.toVector(this);
            }

            public Object $colon$bslash(Object zero, Function2 op) {
                return TraversableOnce$class.$colon$bslash(this, zero, op);
            }

            public Object fold(Object zero, Function2 op) {
                return TraversableOnce$class.fold(this, zero, op);
            }

            public Object reduce(Function2 op) {
                return TraversableOnce$class.reduce(this, op);
            }

            @Override
            public Iterator seq() {
                return Iterator$class.seq(this);
            }

            // Defined as the negation of hasNext, so checking emptiness never consumes an element.
            public boolean isEmpty() {
                return Iterator$class.isEmpty(this);
            }

            public int indexOf(Object elem) {
                return Iterator$class.indexOf(this, elem);
            }

            public Option collectFirst(PartialFunction pf) {
                return TraversableOnce$class.collectFirst(this, pf);
            }

            public void copyToArray(Object xs) {
                TraversableOnce$class.copyToArray(this, xs);
            }

            @Override
            public String toString() {
                // Iterator's default text says only whether elements remain, and reads none of
                // them.
                return Iterator$class.toString(this);
            }

            public Option reduceLeftOption(Function2 op) {
                return TraversableOnce$class.reduceLeftOption(this, op);
            }

            public Iterator toIterator() {
                return Iterator$class.toIterator(this);
            }

            public Object to(CanBuildFrom cbf) {
                return TraversableOnce$class.to(this, cbf);
            }

            public scala.collection.mutable.StringBuilder addString(scala.collection.mutable.StringBuilder builder, String sep) {
                return TraversableOnce$class.addString(this, builder, sep);
            }

            // ev witnesses that the elements are pairs. When a key repeats, the later pair
            // replaces the earlier one.
            @Override
            public Map toMap(Predef.$less$colon$less ev) {
                return TraversableOnce$class.toMap(this, ev);
            }

            public Object reduceRight(Function2 op) {
                return TraversableOnce$class.reduceRight(this, op);
            }

            // The enumeration can only be read front to back, so the right folds first collect
            // everything through reversed and then combine from the last element.
            public Object foldRight(Object zero, Function2 op) {
                return TraversableOnce$class.foldRight(this, zero, op);
            }

            public String mkString(String sep) {
                return TraversableOnce$class.mkString(this, sep);
            }

            public IndexedSeq toIndexedSeq() {
                return TraversableOnce$class.toIndexedSeq(this);
            }

            public scala.collection.mutable.StringBuilder addString(scala.collection.mutable.StringBuilder builder, String start,
                    String sep, String end) {
                return TraversableOnce$class.addString(this, builder, start, sep, end);
            }

            public boolean sameElements(Iterator that) {
                return Iterator$class.sameElements(this, that);
            }

            public boolean forall(Function1 predicate) {
                return Iterator$class.forall(this, predicate);
            }

            @Override
            public Object sum(Numeric num) {
                return TraversableOnce$class.sum(this, num);
            }

            public List reversed() {
                return TraversableOnce$class.reversed(this);
            }

            public Object foldLeft(Object zero, Function2 op) {
                return TraversableOnce$class.foldLeft(this, zero, op);
            }

            public Option find(Function1 predicate) {
                return Iterator$class.find(this, predicate);
            }
        };
    }

    /**
     * Captures the input stream in a Scala function, so that copyChunks can pull every chunk
     * through one reader. The call routes through INSTANCE, which is this same object because the
     * constructor is private.
     */
    private Function1<byte[], Tuple2<Object, byte[]>> createChunkReader(final InputStream input) {
        class ChunkReader extends AbstractFunction1<byte[], Tuple2<Object, byte[]>> implements Serializable {

            @Override
            public Tuple2<Object, byte[]> apply(byte[] chunk) {
                return INSTANCE.readChunk(input, chunk);
            }
        }
        return new ChunkReader();
    }

    /**
     * Pairs the count from read with the same array that read just filled. The count is -1 at end
     * of stream. An IOException passes through undeclared.
     */
    public Tuple2<Object, byte[]> readChunk(InputStream input, byte[] chunk) {
        try {
            return new Tuple2<>(input.read(chunk), chunk);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Opens a stream over one entry's uncompressed bytes. Failures, such as an entry the archive
     * cannot supply, are rethrown undeclared.
     */
    public InputStream openEntry(ZipFile zipFile, ZipEntry entry) {
        try {
            return zipFile.getInputStream(entry);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Walks the list in a loop by matching the non-empty cons cell; Nil ends the loop. Each entry
     * name is resolved against the destination and checked with isInside before anything is
     * created. Directory entries become directories. File entries are streamed into a new
     * FileOutputStream, which replaces the contents of any file already at that path. Any failure
     * stops the walk, and entries after it are not extracted.
     */
    private boolean extractEntries(List<ZipEntry> entries,
                                   Function1<ZipEntry, InputStream> opener,
                                   File destination) {
        try {
            while (entries instanceof $colon$colon) {
                $colon$colon<ZipEntry> current = ($colon$colon<ZipEntry>) entries;
                ZipEntry entry = current.head();
                List<ZipEntry> remaining = current.tl$1();
                // For example, an entry named ../x under the destination /out resolves to /x. That
                // path lacks the /out/ prefix, so the entry is not extracted.
                if (!isInside(destination, new File(destination, entry.getName()))) {
                    // entries whose names lead outside the destination are skipped
                    entries = remaining;
                    continue;
                }
                if (entry.isDirectory()) {
                    File dir = new File(destination, entry.getName());
                    // mkdirs also creates missing parent directories, and leaves one that already
                    // exists in place.
                    dir.mkdirs();
                } else {
                    // The entry stream is opened before the output file is created. copyStream
                    // then owns both streams and closes them.
                    InputStream stream = opener.apply(entry);
                    File outputFile = new File(destination, entry.getName());
                    // a file may come before its folder's entry, or with none
                    outputFile.getParentFile().mkdirs();
                    FileOutputStream output = new FileOutputStream(outputFile);
                    copyStream(stream, output);
                }
                entries = remaining;
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Compares canonical paths, so . and .. segments are resolved before the check; the
     * destination itself also counts as inside. Resolving a path can throw IOException, which
     * propagates to extractEntries and is rethrown there.
     */
    private static boolean isInside(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended to the root so that a sibling with a shared prefix fails the
        // check. For example, /out2/a does not start with /out/, so it is not inside /out.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.equals(rootPath) || filePath.startsWith(prefix);
    }

    /**
     * The entry list is fully built before any extraction starts. try-with-resources closes the
     * ZipFile only after every entry is written, which matters because each entry stream reads
     * from it. Any failure, including ZipException and IOException, is rethrown as is.
     */
    public void unzip(String zipPath, String destDir) {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            List<ZipEntry> entries = enumerationToIterator(zipFile.entries()).toList();
            Function1<ZipEntry, InputStream> opener = createZipEntryStreamer(zipFile);
            extractEntries(entries, opener, new File(destDir));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Binds the open ZipFile into a Scala function, so extractEntries can open each entry without
     * holding the archive itself.
     */
    private Function1<ZipEntry, InputStream> createZipEntryStreamer(final ZipFile zipFile) {
        class ZipEntryStreamer extends AbstractFunction1<ZipEntry, InputStream> implements Serializable {

            @Override
            public InputStream apply(ZipEntry entry) {
                return INSTANCE.openEntry(zipFile, entry);
            }
        }
        return new ZipEntryStreamer();
    }

    /**
     * Size of each read. A single buffer of this size is reused for every chunk of every entry.
     */
    private final int bufferSize = 4096;

    private byte[] getBuffer() {
        return buffer;
    }

    /**
     * Allocated once per ZipExtractor, and every copyChunks call that the object performs reads
     * into this same array.
     */
    private final byte[] buffer = new byte[getBufferSize()];

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the caught exception leaves with its own type.
        // Callers put throw in front of the call only so that the compiler treats the branch as
        // ending.
        throw (T) thrown;
    }
}
