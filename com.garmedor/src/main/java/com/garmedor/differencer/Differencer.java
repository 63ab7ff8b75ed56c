package com.garmedor.differencer;

import com.garmedor.DeltaNodeDetail;
import com.garmedor.EncodingUtil;
import com.garmedor.IStructElement;
import com.garmedor.IStructPropertyProvider;
import com.garmedor.NullStructElement;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.ResourceDelta;
import com.garmedor.StructProperty;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.differencer.range.RangeDifferencerJob;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IFilters;
import com.garmedor.resources.IResource;
import com.garmedor.script.Comparison.Method;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.norvabex.eclipse.util.AttributesFormatter;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileType;
import com.norvabex.util.OS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Compares the elements of two or three sides by the comparison methods the preferences set: size,
 * attributes and date modified (with its precision, daylight saving and time zone options), or the
 * content, byte by byte or as text after the text filters. In three-way REF is the common
 * ancestor of ONE and TWO. Also formats element values and difference details for display.
 */
public class Differencer {

	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;
	private static final long MEGABYTE = 1024 * 1024L;
	private static final int BUFFER_SIZE = 64 * 1024;

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
			.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

	private final Set<Method> method;
	private final IPreferenceStore prefs;
	private final IFilters filters;

	/**
	 * @param method the comparison methods (one group: quick or content, see DiffMethodUtil.prune)
	 * @param prefs the preferences with the date options, the byte-by-byte threshold, the text
	 *            options and the encoding
	 * @param filters the filters whose enabled text filters apply to a text comparison
	 */
	public Differencer(Set<Method> method, IPreferenceStore prefs, IFilters filters) {
		this.method = method.isEmpty() ? EnumSet.noneOf(Method.class) : EnumSet.copyOf(method);
		this.prefs = prefs;
		this.filters = filters;
	}

	/**
	 * @return the comparison methods
	 */
	public Set<Method> method() {
		return Collections.unmodifiableSet(method);
	}

	/**
	 * Compares the elements of one node. Each side is given by its comparator, which is or adapts
	 * to the side's IStructElement; null, or a resource gone since it was read, stands for a missing
	 * side. Gives the kind of REF_ONE and, in three-way, of REF_TWO and ONE_TWO, the detail of each
	 * relation whose sides both exist, and whether a three-way conflict cannot be merged.
	 * 
	 * @throws IOException when a content cannot be read
	 */
	public ResourceDelta compare(boolean threeWay, Object compar0, Object compar1, Object compar2,
			IProgressMonitor pm) throws IOException {
		if (pm == null) {
			pm = new NullProgressMonitor();
		}
		IStructElement element0 = element(compar0);
		IStructElement element1 = element(compar1);
		IStructElement element2 = threeWay ? element(compar2) : null;

		ResourceDelta delta = new ResourceDelta();
		Map<IStructElement, IDocument> texts = new HashMap<IStructElement, IDocument>();
		compare(delta, Relation.REF_ONE, element0, element1, texts, pm);
		if (threeWay) {
			compare(delta, Relation.REF_TWO, element0, element2, texts, pm);
			compare(delta, Relation.ONE_TWO, element1, element2, texts, pm);
			if (delta.isConflict() && !delta.isPseudoConflict()) {
				delta.hasTrueConflicts = hasTrueConflicts(element0, element1, element2, texts, pm);
			}
		}
		return delta;
	}

	private static IStructElement element(Object compar) {
		IStructElement element = Adapters.adapt(compar, IStructElement.class);
		return isMissing(element) ? null : element;
	}

	/* null, the stand-in of a missing side, or a resource gone since it was read */
	private static boolean isMissing(IStructElement element) {
		return element == null || element instanceof NullStructElement
				|| element instanceof IResource && ((IResource) element).getType() == FileType.UNKNOWN;
	}

	/* sets the kind and the detail of one relation */
	private void compare(ResourceDelta delta, Relation relation, IStructElement from, IStructElement to,
			Map<IStructElement, IDocument> texts, IProgressMonitor pm) throws IOException {
		Kind kind;
		if (from == null) {
			kind = to == null ? Kind.SAME : Kind.ADDED;
		} else if (to == null) {
			kind = Kind.DELETED;
		} else {
			DeltaNodeDetail detail = compareElements(from, to, texts, pm);
			if (detail != null) {
				delta.details.put(relation, detail);
			}
			kind = detail != null && detail.total > 0 ? Kind.CHANGED : Kind.SAME;
		}
		delta.setKind(relation, kind);
	}

	/* the detail of two existing elements; null for two folders, which their children compare */
	private DeltaNodeDetail compareElements(IStructElement from, IStructElement to,
			Map<IStructElement, IDocument> texts, IProgressMonitor pm) throws IOException {
		if (!(from instanceof IResource) || !(to instanceof IResource)) {
			return compareValues(from, to);
		}
		IResource res0 = (IResource) from;
		IResource res1 = (IResource) to;
		if (res0.isDirectory() && res1.isDirectory()) {
			return null;
		}
		DeltaNodeDetail detail;
		if (res0.isDirectory() || res1.isDirectory()) {
			// a folder against a file of the same name
			detail = new DeltaNodeDetail(EnumSet.noneOf(Method.class));
			detail.total = 1;
		} else if (method.contains(Method.AS_TEXT) && isTextComparable(res0, res1)) {
			detail = new DeltaNodeDetail(EnumSet.of(Method.AS_TEXT));
			countTextDiffs(detail, text(res0, texts), text(res1, texts), pm);
		} else if (method.contains(Method.AS_TEXT) || method.contains(Method.BYTE_BY_BYTE)) {
			detail = new DeltaNodeDetail(EnumSet.of(Method.BYTE_BY_BYTE));
			detail.total = equalBytes(res0, res1, pm) ? 0 : 1;
		} else {
			Set<Method> differing = EnumSet.noneOf(Method.class);
			if (method.contains(Method.SIZE) && res0.getSize() != res1.getSize()) {
				differing.add(Method.SIZE);
			}
			if (method.contains(Method.ATTRIBUTES) && res0.attributes() != res1.attributes()) {
				differing.add(Method.ATTRIBUTES);
			}
			if (method.contains(Method.DATE_MODIFIED)
					&& !equalDates(res0.getLastModifiedTime(), res1.getLastModifiedTime())) {
				differing.add(Method.DATE_MODIFIED);
			}
			detail = new DeltaNodeDetail(differing.isEmpty() ? EnumSet.copyOf(method) : differing);
			detail.total = differing.size();
		}
		detail.timeDelta = res1.getLastModifiedTime() - res0.getLastModifiedTime();
		return detail;
	}

	/* elements that are no resources: their property values other than the name */
	private static DeltaNodeDetail compareValues(IStructElement from, IStructElement to) {
		DeltaNodeDetail detail = new DeltaNodeDetail(EnumSet.noneOf(Method.class));
		for (StructProperty property : from.getProperties()) {
			if (property != StructProperty.NAME
					&& !Objects.equals(from.getValue(property), to.getValue(property))) {
				detail.total++;
				detail.different++;
			}
		}
		return detail;
	}

	/* both text files and not too large to compare as text */
	private boolean isTextComparable(IResource res0, IResource res1) throws IOException {
		if (prefs.getBoolean(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString())) {
			long threshold = prefs.getInt(PrefKey.D_COMP_BBB_THRESHOLD.toString()) * MEGABYTE;
			if (res0.getSize() > threshold || res1.getSize() > threshold) {
				return false;
			}
		}
		return res0.contentType().isText(true) && res1.contentType().isText(true);
	}

	/**
	 * Dates closer than the precision are equal; with the options, also dates one hour apart
	 * (daylight saving) or a whole number of hours up to a day apart (time zones), give or take
	 * the precision.
	 */
	private boolean equalDates(long time0, long time1) {
		long diff = Math.abs(time1 - time0);
		long precision = prefs.getBoolean(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString())
				? prefs.getLong(PrefKey.D_COMP_DATE_THRESHOLD.toString())
				: 0;
		if (diff <= precision) {
			return true;
		}
		if (prefs.getBoolean(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString())
				&& Math.abs(diff - HOUR) <= precision) {
			return true;
		}
		if (prefs.getBoolean(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString()) && diff <= DAY + precision) {
			long rest = diff % HOUR;
			return Math.min(rest, HOUR - rest) <= precision;
		}
		return false;
	}

	private static boolean equalBytes(IResource res0, IResource res1, IProgressMonitor pm)
			throws IOException {
		if (res0.getSize() != res1.getSize()) {
			return false;
		}
		try (InputStream in0 = res0.getContents(); InputStream in1 = res1.getContents()) {
			byte[] buffer0 = new byte[BUFFER_SIZE];
			byte[] buffer1 = new byte[BUFFER_SIZE];
			while (true) {
				if (pm.isCanceled()) {
					// not known to be equal
					return false;
				}
				int count0 = in0.readNBytes(buffer0, 0, BUFFER_SIZE);
				int count1 = in1.readNBytes(buffer1, 0, BUFFER_SIZE);
				if (count0 != count1 || !Arrays.equals(buffer0, 0, count0, buffer1, 0, count1)) {
					return false;
				}
				if (count0 < BUFFER_SIZE) {
					return true;
				}
			}
		}
	}

	private IDocument text(IStructElement element, Map<IStructElement, IDocument> texts)
			throws IOException {
		IDocument document = texts.get(element);
		if (document == null) {
			document = readDocument(element);
			texts.put(element, document);
		}
		return document;
	}

	private IDocument readDocument(IStructElement element) throws IOException {
		Reader reader = getContents(element, EncodingUtil.getEncoding(prefs));
		if (reader == null) {
			return new Document();
		}
		StringBuilder content = new StringBuilder();
		try (Reader in = reader) {
			char[] buffer = new char[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				content.append(buffer, 0, count);
			}
		}
		return new Document(content.toString());
	}

	/* counts the differing line ranges of a text pair: the first side is REF, the second ONE */
	private void countTextDiffs(DeltaNodeDetail detail, IDocument text0, IDocument text1,
			IProgressMonitor pm) {
		Map<Role, IDocument> documents = new EnumMap<Role, IDocument>(Role.class);
		documents.put(Role.REF, text0);
		documents.put(Role.ONE, text1);
		for (DiffRange range : textDeltas(documents, false, pm)) {
			if (range.isSame()) {
				continue;
			}
			detail.total++;
			if (range.length(Role.ONE) == 0) {
				detail.deleted++;
			} else if (range.length(Role.REF) == 0) {
				detail.added++;
			} else {
				detail.different++;
			}
		}
	}

	private DiffRange[] textDeltas(Map<Role, IDocument> documents, boolean threeWay, IProgressMonitor pm) {
		RangeDifferencerJob job = new RangeDifferencerJob(documents, pm, threeWay, prefs, filters);
		try {
			job.run();
			return job.getDeltas();
		} finally {
			job.dispose();
		}
	}

	/*
	 * A conflict that a merge cannot resolve: ONE and TWO change the same lines of a text
	 * differently, or the sides cannot be merged as text at all
	 */
	private boolean hasTrueConflicts(IStructElement element0, IStructElement element1,
			IStructElement element2, Map<IStructElement, IDocument> texts, IProgressMonitor pm)
			throws IOException {
		if (!method.contains(Method.AS_TEXT) || !(element0 instanceof IResource)
				|| !(element1 instanceof IResource) || !(element2 instanceof IResource)) {
			return true;
		}
		IResource res0 = (IResource) element0;
		IResource res1 = (IResource) element1;
		IResource res2 = (IResource) element2;
		if (res0.isDirectory() || res1.isDirectory() || res2.isDirectory()
				|| !isTextComparable(res0, res1) || !isTextComparable(res0, res2)) {
			return true;
		}
		Map<Role, IDocument> documents = new EnumMap<Role, IDocument>(Role.class);
		documents.put(Role.REF, text(res0, texts));
		documents.put(Role.ONE, text(res1, texts));
		documents.put(Role.TWO, text(res2, texts));
		for (DiffRange range : textDeltas(documents, true, pm)) {
			if (range.kind() == RangeDiff.Kind.CONFLICT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the text of an element: a resource file read with its byte order mark's encoding or
	 * else the given one, or the document an element adapts to.
	 * 
	 * @param element the element, may be null
	 * @param charset the encoding of files without a byte order mark
	 * @return a reader the caller closes, or null when the element has no text (missing, folder)
	 * @throws IOException when the file cannot be opened
	 */
	public static Reader getContents(IStructElement element, String charset) throws IOException {
		if (isMissing(element)) {
			return null;
		}
		IDocument document = Adapters.adapt(element, IDocument.class);
		if (document != null) {
			return new StringReader(document.get());
		}
		if (!(element instanceof IResource) || ((IResource) element).isDirectory()) {
			return null;
		}
		PushbackInputStream in = new PushbackInputStream(((IResource) element).getContents(), 3);
		try {
			Charset encoding = charset != null ? Charset.forName(charset) : Charset.defaultCharset();
			byte[] bom = new byte[3];
			int count = in.readNBytes(bom, 0, 3);
			int skip = 0;
			if (count == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
				encoding = StandardCharsets.UTF_8;
				skip = 3;
			} else if (count >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
				encoding = StandardCharsets.UTF_16BE;
				skip = 2;
			} else if (count >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
				encoding = StandardCharsets.UTF_16LE;
				skip = 2;
			}
			if (count > skip) {
				in.unread(bom, skip, count - skip);
			}
			return new InputStreamReader(in, encoding);
		} catch (IOException | RuntimeException ex) {
			in.close();
			throw ex;
		}
	}

	/**
	 * Formats a property value of an element for a column: sizes as "12.34 KB", dates in the
	 * short date and medium time of the locale, attributes as "drwxr-xr-x", principals by name.
	 * 
	 * @return the text, empty when there is no element or no value
	 */
	public static String getPropertyValueAsString(IStructPropertyProvider spp, StructProperty property) {
		if (spp == null || property == null) {
			return ""; //$NON-NLS-1$
		}
		Object value = spp.getValue(property);
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		switch (property) {
		case SIZE:
			if (value instanceof Number size) {
				return SizeFormatter.format(size.longValue(), 2);
			}
			break;
		case DATE_MODIFIED:
		case DATE_CREATED:
		case DATE_OPENED:
			if (value instanceof Number time) {
				return DATE_FORMAT.format(Instant.ofEpochMilli(time.longValue()));
			}
			if (value instanceof Date date) {
				return DATE_FORMAT.format(date.toInstant());
			}
			break;
		case ATTRIBUTES:
			if (value instanceof Integer attributes) {
				return AttributesFormatter.format(attributes.intValue(), false);
			}
			break;
		case OWNER:
		case GROUP:
			if (value instanceof IPrincipal principal) {
				return principal.getName();
			}
			break;
		default:
			break;
		}
		return value.toString();
	}

	/**
	 * The short text of the differences column: the number of differing parts of a text
	 * comparison, a mark for differing bytes, or the initials of the differing properties
	 * ("P/D/S": permissions or attributes, date, size).
	 * 
	 * @return the text, empty when the relation has no counted difference
	 */
	public static String getDeltaDetailAsString(IDiffNode node, Relation relation) {
		DeltaNodeDetail detail = node != null ? node.detail(relation) : null;
		if (detail == null || detail.total <= 0) {
			return ""; //$NON-NLS-1$
		}
		if (detail.method.contains(Method.AS_TEXT)) {
			return Integer.toString(detail.total);
		}
		if (detail.method.contains(Method.BYTE_BY_BYTE)) {
			return DifferencerMsg.Differencer_bytes;
		}
		List<String> parts = new ArrayList<String>(3);
		if (detail.method.contains(Method.ATTRIBUTES)) {
			parts.add(OS.WIN ? DifferencerMsg.Differencer_attributes : DifferencerMsg.Differencer_permissions);
		}
		if (detail.method.contains(Method.DATE_MODIFIED)) {
			parts.add(DifferencerMsg.Differencer_date);
		}
		if (detail.method.contains(Method.SIZE)) {
			parts.add(DifferencerMsg.Differencer_size);
		}
		if (parts.isEmpty()) {
			return DifferencerMsg.Differencer_different;
		}
		return String.join("/", parts); //$NON-NLS-1$
	}
}
