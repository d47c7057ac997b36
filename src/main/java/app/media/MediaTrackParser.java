package app.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callanex.streamlab.EpgProgram;
import com.callanex.streamlab.ChannelInfo;
import com.callanex.streamlab.DisabledEntityResolver;
import com.callanex.streamlab.LimitedInputStream;
import com.callanex.streamlab.SortComparator;
import com.callanex.streamlab.XmltvHandler;
/* disabled library slice (README: Disabled library slices)
import android.support.v4.media.session.a0_2;
import com.google.android.gms.internal.cast.a3_2;
import com.google.android.gms.internal.cast.b2_2;
import com.google.android.gms.internal.cast.c8;
import com.google.android.gms.internal.cast.f7;
import com.google.android.gms.internal.cast.f8;
import com.google.android.gms.internal.cast.j7;
import com.google.android.gms.internal.cast.u7;
import com.google.android.gms.internal.cast.y6;

import builder.CompositeBuilder;

import builders.EpgProvider;

import callback.ResultCallback;

import check.Preconditions;

import collect.ArrayBackedMap;
import collect.AutoRefreshPolicy;
import collect.Capacities;
import collect.Lists;

import event.AnalyticsEvent;
import event.PayloadEncoding;
import event.Priority;

import image.ImageTint;

import request.EventBuilder;

import resources.ResourceLoader;

import scheduling.DefaultScheduler;
import scheduling.Scheduler;

import splitter.CharMatchers;
import splitter.SingleCharMatcher;
import splitter.SplitStrategy;

import styles.Styleables;

import transport.DestinationContext;
import transport.EncodedPayload;
import transport.TransportClient;
import transport.TransportEvent;

import view.ViewAttributes;

import widget.DrawableHelper;
import widget.DrawableTinter;
import widget.TintSpec;
*/

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One class whose three fields mean different things depending on the constructor used. Each
 * method casts storage and delegate to the types its constructor stored, so calling a method on an
 * instance built another way throws ClassCastException.
 */
public final class MediaTrackParser {
	public int count;
	public Object storage;
	public Object delegate;

	/**
	 * Kind 9 allocates two slots per entry, for interleaved keys and values, and count then holds
	 * the number of entries written so far. Any other kind only stores count.
	 */
	public MediaTrackParser(int count, int kind) {
		switch (kind) {
			case 9:
				this.storage = new Object[count * 2];
				this.count = 0;
				break;
			default:
				this.count = count;
		}
	}

/* disabled library slice (README: Disabled library slices)
	public static MediaTrackParser ofChar(char separator) {
		SingleCharMatcher splitter = new SingleCharMatcher(separator);
		return new MediaTrackParser(new CompositeBuilder(splitter));
	}

	public static MediaTrackParser ofString(String separator) {
		Preconditions.checkArgument("The separator may not be the empty string.", separator.length() != 0);
		if (separator.length() == 1) {
			return ofChar(separator.charAt(0));
		}
		androidx.emoji2.text.s_2 splitter = new androidx.emoji2.text.s_2(separator, false);
		return new MediaTrackParser(splitter);
	}

	public MediaTrackParser(SplitStrategy splitter) {
		this.delegate = splitter;
		this.storage = CharMatchers.DEFAULT;
		this.count = Integer.MAX_VALUE;
	}

*/
	public MediaTrackParser() {
	}

	/**
	 * Peeks at two bytes and pushes them back, so the XML parser still reads from the first byte.
	 * The pushback size of 2 must cover both unread calls. b2 is unread before b1 to restore the
	 * original order, and end-of-stream (-1) is never pushed back.
	 */
	public static MediaTrackParser parseManifest(FileInputStream fis, long currentTime) throws IOException, ParserConfigurationException, SAXException {
		PushbackInputStream pbIn = new PushbackInputStream((InputStream) fis, 2);
		FilterInputStream source = pbIn;
		int b1 = pbIn.read();
		int b2 = pbIn.read();
		if (b2 != -1) pbIn.unread(b2);
		if (b1 != -1) pbIn.unread(b1);
		FilterInputStream stream = source;
		// 0x1F 0x8B is the gzip magic number
		if (b1 == 0x1F && b2 == 0x8B) {
			stream = new GZIPInputStream(source);
		}
		InputStream filtered = new LimitedInputStream(stream);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			// A parser that lacks a feature must still parse, so failures here are ignored. The
			// entity resolver set below applies either way.
			try {
				 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (ParserConfigurationException | SAXException ignored) {
			}
			try {
				 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException ignored) {
			}
			javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			reader.setEntityResolver(new DisabledEntityResolver());
			Map<String, List<EpgProgram>> programData = new HashMap<>();
			Map<String, Set<String>> channelData = new HashMap<>();
			XmltvHandler handler = new XmltvHandler((HashMap) channelData, currentTime, (HashMap) programData);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(new InputSource(filtered));
			// The end-time fill below looks at the following entry of each channel, so it relies
			// on this sort.
			for (Map.Entry<String, List<EpgProgram>> entry : programData.entrySet()) {
				List<EpgProgram> programs = entry.getValue();
				Collections.sort(programs, new SortComparator(0));
				// Entries without an end time end where the next one starts
				for (int i = 0; i < programs.size(); i++) {
					EpgProgram current = programs.get(i);
					// A negative end marks a missing end time. It is filled only when the next
					// start is strictly later. For example, start 1000 with next start 4600
					// becomes end 4600. The last entry, and entries followed by an equal or
					// earlier start, keep end < 0.
					if (current.end >= 0) continue;
					int next = i + 1;
					if (next >= programs.size()) continue;
					if (programs.get(next).start <= current.start) continue;
					programs.set(i, new EpgProgram(current.start, programs.get(next).start, current.channel, current.title, current.description));
				}
			}
			return new MediaTrackParser(programData, channelData);
		} finally {
			filtered.close();
		}
	}

	/**
	 * Accepts 8, 12 or 14 digits plus an optional "+hhmm"/"-hhmm" offset, and treats a missing
	 * offset as +0000. Returns -1 for null, empty or blank input, a bad shape, or an invalid
	 * field, since parsing is not lenient. Anything after the second whitespace-separated part is
	 * ignored.
	 */
	public static long parseTimestamp(String s) {
		if (s == null || s.isEmpty()) return -1;
		String[] parts = s.trim().split("\\s+");
		String dateStr = parts[0];
		if (!dateStr.matches("[0-9]{8}([0-9]{4}([0-9]{2})?)?")) return -1;
		String format;
		if (dateStr.length() == 14) {
			format = "yyyyMMddHHmmss";
		} else if (dateStr.length() == 12) {
			format = "yyyyMMddHHmm";
		} else {
			format = "yyyyMMdd";
		}
		String offsetStr;
		if (parts.length > 1) {
			offsetStr = parts[1];
		} else {
			offsetStr = "+0000";
		}
		if (!offsetStr.matches("[+-][0-9]{4}")) return -1;
		SimpleDateFormat sdf = new SimpleDateFormat(format.concat(" Z"), Locale.ROOT);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		String full = dateStr + " " + offsetStr;
		Date d = sdf.parse(full, pos);
		if (d == null) return -1;
		// Rejects a match that leaves unparsed characters.
		if (pos.getIndex() != full.length()) return -1;
		return d.getTime();
	}

	/**
	 * Acts only when result is Boolean true. A job.i of 0 throws NullPointerException. A job.i of
	 * 2 gets DEFAULT priority and every other value gets VERY_LOW. The event code is count minus
	 * one. The event is always logged, but it is only sent when job.g is present.
	 */
/* disabled library slice (README: Disabled library slices)
	@Override
	public void logEvent(Object result) {
		b2_2 job = (b2_2) this.storage;
		a3_2 baseInfo = (a3_2) this.delegate;
		int status = this.count;
		if (!(Boolean) result) {
			return;
		}
		j7 builder = a3_2.n(baseInfo);
		String pkg = job.d;
		builder.a();
		((a3_2) builder.g).q(pkg);
		builder.a();
		((a3_2) builder.g).r(pkg);
		Long versionCode = job.e;
		if (versionCode != null) {
			int vc = (int) versionCode.longValue();
			builder.a();
			((a3_2) builder.g).s(vc);
		}
		a3_2 mobileSubtypeName = (a3_2) builder.c();
		int serverId = job.i;
		if (serverId == 0) {
			throw null;
		}
		Priority routingPriority;
		AnalyticsEvent eventInfo;
		switch (serverId - 1) {
			case 0:
			case 2:
				routingPriority = Priority.VERY_LOW;
				eventInfo = new AnalyticsEvent(Integer.valueOf(status - 1), mobileSubtypeName, routingPriority);
				break;
			case 1:
				routingPriority = Priority.DEFAULT;
				eventInfo = new AnalyticsEvent(Integer.valueOf(status - 1), mobileSubtypeName, routingPriority);
				break;
			default:
				routingPriority = Priority.VERY_LOW;
				eventInfo = new AnalyticsEvent(Integer.valueOf(status - 1), mobileSubtypeName, routingPriority);
				break;
		}
		b2_2.j.b("analytics event: %s", eventInfo);
		a0_2 session = job.g;
		if (session == null) return;
		ScheduleCallback callback = new ScheduleCallback(28);
		TransportClient networkClient = (TransportClient) session.i_3;
		DestinationContext deviceInfo = (DestinationContext) session.g;
		PayloadEncoding castSessionInfo = (PayloadEncoding) session.h;
		Scheduler executor = networkClient.scheduler;
		EpgProvider eventService = DestinationContext.builder();
		eventService.setBackendName(deviceInfo.backendName);
		eventService.priority = eventInfo.priority;
		eventService.extras = deviceInfo.extras;
		DestinationContext enrichedDeviceInfo = eventService.build();
		EventBuilder networkRequest = new EventBuilder();
		networkRequest.metadata = new HashMap();
		networkRequest.eventMillis = networkClient.wallClock.getTime();
		networkRequest.uptimeMillis = networkClient.uptimeClock.getTime();
		networkRequest.transportName = "CAST_SENDER_SDK";
		y6 eventData = eventInfo.payload;
		byte[] expectedBuffer;
		try {
			// Lets the compiler accept the IOException handler below
			if (false) {
				throw (IOException) null;
			}
			// The buffer is sized exactly to eventData.a(). The check after writing throws unless
			// size minus out.l is zero.
			int size = eventData.a();
			byte[] directBuffer = new byte[size];
			f7 out = new f7(directBuffer, size);
			f8 j7Serializer = c8.c.a(eventData.getClass());
			u7 q2Serializer = out.i;
			if (q2Serializer == null) {
				q2Serializer = new u7(out);
			}
			j7Serializer.b(eventData, q2Serializer);
			expectedBuffer = directBuffer;
			if (size - out.l != 0) {
				throw new IllegalStateException("Did not write as much data as expected.");
			}
		} catch (IOException e) {
			String name = eventData.getClass().getName();
			StringBuilder sb = new StringBuilder(name.length() + 72);
			sb.append("Serializing ");
			sb.append(name);
			sb.append(" to a byte array threw an IOException (should never happen).");
			throw new RuntimeException(sb.toString(), e);
		}
		networkRequest.payload = new EncodedPayload(castSessionInfo, expectedBuffer);
		networkRequest.code = eventInfo.code;
		TransportEvent requestDataWrapper = networkRequest.build();
		DefaultScheduler scheduler = (DefaultScheduler) executor;
		// Sending runs on the scheduler's executor, so this method returns before the event is
		// delivered.
		scheduler.executor.execute(new androidx.emoji2.text.m_2(scheduler, enrichedDeviceInfo, callback, requestDataWrapper));
	}

*/
	/**
	 * Tints only when both a drawable and a TintSpec are present.
	 */
/* disabled library slice (README: Disabled library slices)
	public void applyTint() {
		ImageView view = (ImageView) this.storage;
		Drawable image = view.getDrawable();
		if (image != null) {
			DrawableHelper.prepareDrawable(image);
		}
		if (image != null) {
			TintSpec tint = (TintSpec) this.delegate;
			if (tint != null) {
				DrawableTinter.tint(image, tint, view.getDrawableState());
			}
		}
	}

*/
	/**
	 * With mustIncludeErrors set, a non-null delegate is thrown both before and after the map is
	 * built.
	 */
/* disabled library slice (README: Disabled library slices)
	public ArrayBackedMap createArray(boolean mustIncludeErrors) {
		if (mustIncludeErrors) {
			AutoRefreshPolicy policy = (AutoRefreshPolicy) delegate;
			if (policy != null) {
				throw policy.asException();
			}
		}
		ArrayBackedMap rip = ArrayBackedMap.create(this.count, (Object[]) this.storage, this);
		if (mustIncludeErrors) {
			AutoRefreshPolicy errors = (AutoRefreshPolicy) this.delegate;
			if (errors != null) {
				throw errors.asException();
			}
		}
		return rip;
	}

*/
	/**
	 * Tries the exact id first, skipping it when the id is empty. Then it tries the normalized
	 * name, then the alias. A normalized key is used only when it maps to exactly one id. With no
	 * match it returns the shared immutable empty list. A null name or alias throws.
	 */
	public List findList(ChannelInfo info) {
		Map index = (Map) this.storage;
		String id = info.subtitle;
		if (!id.isEmpty() && index.containsKey(id)) {
			return (List) index.get(id);
		}
		String[] keys = new String[]{info.name, info.tag};
		for (int i = 0; i < 2; i++) {
			String name = keys[i];
			// Normalized name: lower case, no separators, no quality suffixes
			String key = name.toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_.·]", "").replace("超高清", "").replace("超清", "").replace("高清", "");
			Set set = (Set) ((Map) this.delegate).get(key);
			if (set != null && set.size() == 1) {
				String matchId = (String) set.iterator().next();
				List list = (List) index.get(matchId);
				if (list != null) {
					return list;
				}
			}
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Attribute index 1 is a fallback drawable, used only when the view has none. Index 2 is the
	 * tint list and index 3 is the tint mode. wrapper.t() runs even when a step throws.
	 */
/* disabled library slice (README: Disabled library slices)
	public void loadFromAttributes(AttributeSet attrs, int defStyle) {
		ImageView view = (ImageView) this.storage;
		Context context = view.getContext();
		int[] styleResIds = Styleables.imageView;
		a0_2 wrapper = a0_2.s(context, attrs, styleResIds, defStyle);
		TypedArray typedArray = (TypedArray) wrapper.h;
		ViewAttributes.saveAttributeData(view, view.getContext(), styleResIds, attrs, typedArray, defStyle);
		
		try {
			int imageResourceId;
			Drawable image = view.getDrawable();
			if (image == null && (imageResourceId = typedArray.getResourceId(1, -1)) != -1 && (image = ResourceLoader.getDrawable(view.getContext(), imageResourceId)) != null) {
				view.setImageDrawable(image);
			}
			if (image != null) {
				DrawableHelper.prepareDrawable(image);
			}
			if (typedArray.hasValue(2)) {
				 ImageTint.setTintList(view, wrapper.h(2));
			}
			if (typedArray.hasValue(3)) {
				 ImageTint.setTintMode(view, DrawableHelper.parseTintMode(typedArray.getInt(3, -1), null));
			}
		} finally {
			wrapper.t();
		}
	}

*/
	public EpgProgram findEntry(ChannelInfo info, long currentTime) {
		for (EpgProgram entry : (List<EpgProgram>) findList(info)) {
			if (entry.isAiring(currentTime)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Entry i holds its key at 2i and its value at 2i+1. With count 3, eight slots are needed and
	 * slots 6 and 7 are written. The null check comes after any growth, so a rejected pair leaves
	 * count unchanged, though storage may already be larger.
	 */
/* disabled library slice (README: Disabled library slices)
	public void putEntry(Object key, Object value) {
		int cap = this.count;
		int newSize = (cap + 1) * 2;
		Object[] data = (Object[]) this.storage;
		if (newSize > data.length) {
			int currentCapacity = data.length;
			int newCapacity = Capacities.expand(currentCapacity, newSize);
			this.storage = Arrays.copyOf(data, newCapacity);
		}
		Lists.checkNotNullEntry(key, value);
		Object[] storage = (Object[]) this.storage;
		int currentEntryCount = cap * 2;
		storage[currentEntryCount] = key;
		storage[currentEntryCount + 1] = value;
		this.count = cap + 1;
	}

*/
	/**
	 * Grows storage once for every incoming entry, so the putEntry calls below do not grow it one
	 * entry at a time.
	 */
/* disabled library slice (README: Disabled library slices)
	public void putAll(Set entries) {
		if (entries != null) {
			int cap = this.count;
			int newSize = (entries.size() + cap) * 2;
			Object[] data = (Object[]) this.storage;
			if (newSize > data.length) {
				int currentCapacity = data.length;
				int newCapacity = Capacities.expand(currentCapacity, newSize);
				this.storage = Arrays.copyOf(data, newCapacity);
			}
		}

		for (Map.Entry entry : (Set<Map.Entry>) entries) {
			putEntry(entry.getKey(), entry.getValue());
		}
	}

*/
	/**
	 * Zero returns this instance. Otherwise the offset is clamped, so 15 becomes 12, a shift of
	 * 43200000 ms. Programs are copied into a new instance, a missing end stays -1, and the
	 * channel index is shared.
	 */
	public MediaTrackParser withTimezoneShift(int offset) {
		if (offset == 0) {
			return this;
		}
		// Offset in hours, clamped to [-12, 12]
		int hr = Math.max(-12, Math.min(12, offset));
		long shiftMillis = hr * 3600000L;
		Map shiftedData = new HashMap();

		for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.storage).entrySet()) {
			List originalPrograms = (List) entry.getValue();
			List shiftedPrograms = new ArrayList(originalPrograms.size());

			for (EpgProgram orig : (List<EpgProgram>) originalPrograms) {
				long newStart = orig.start + shiftMillis;
				long newEnd = orig.end < 0 ? -1 : orig.end + shiftMillis;
				shiftedPrograms.add(new EpgProgram(newStart, newEnd, orig.channel, orig.title, orig.description));
			}
			shiftedData.put((String) entry.getKey(), shiftedPrograms);
		}
		Map channelData = (Map) this.delegate;
		return new MediaTrackParser(shiftedData, channelData);
	}

/* disabled library slice (README: Disabled library slices)
	public List splitToList(CharSequence string) {
		string.getClass();
		Iterator iterator = ((SplitStrategy) this.delegate).split(this, string);
		ArrayList pieces = new ArrayList();
		while (iterator.hasNext()) {
			String token = (String) iterator.next();
			pieces.add(token);
		}
		return Collections.unmodifiableList(pieces);
	}

*/
	public MediaTrackParser(ImageView imageView) {
		this.count = 0;
		this.storage = imageView;
	}

	public MediaTrackParser(androidx.media3.common.Format mediaFormat, int type, String eventType) {
		this.storage = mediaFormat;
		this.count = type;
		this.delegate = eventType;
	}

	/**
	 * count is the total number of programs across all channels.
	 */
	public MediaTrackParser(Map programs, Map tree) {
		this.storage = programs;
		this.delegate = tree;
		int totalCount = 0;
		for (List list : (Collection<List>) programs.values()) {
			totalCount += list.size();
		}
		this.count = totalCount;
	}
}
