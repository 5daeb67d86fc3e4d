// Stand-in for the QuickBlox server behind the Android SDK 1.x: one in-process store for the whole JVM (session,
// users, custom objects, locations, files, push subscriptions). The SDK classes call it; answers arrive on the main thread.
package com.quickblox.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.content.model.QBFile;
import com.quickblox.module.content.result.QBFileUploadTaskResult;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.locations.request.QBLocationRequestBuilder;
import com.quickblox.module.locations.request.SortField;
import com.quickblox.module.locations.result.QBLocationPagedResult;
import com.quickblox.module.locations.result.QBLocationResult;
import com.quickblox.module.messages.model.QBEnvironment;
import com.quickblox.module.messages.model.QBEvent;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QBServer {
	/**
	 * Once set, this stays true for the whole JVM, unlike QuickBlox, whose session tokens expire
	 * after a time without requests.
	 */
	private static boolean session;
	private static Integer me; // the session user
	// Ids go on from the start time, as on a server that outlives one run, so the chat accounts on Prosody stay apart
	private static int lastId = (int) (System.currentTimeMillis() / 100 % 1000000000L);
	private static final List<QBUser> users = new ArrayList<QBUser>();
	private static final List<QBCustomObject> objects = new ArrayList<QBCustomObject>();
	private static final List<QBLocation> locations = new ArrayList<QBLocation>();
	private static final Map<String, Object[]> devices = new HashMap<String, Object[]>(); // deviceId -> {regId, userId, env}
	private static File blobs;
	/** Added to the server's clock (ms), so a run can seed what users did in the past. */
	public static long clockOffset;

	private QBServer() {
	}

	private static Date now() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	public static void answer(QBCallback cb, Result r) {
		post(cb, r, false, null);
	}

	public static void answer(QBCallback cb, Result r, Object context) {
		post(cb, r, true, context);
	}

	private static void post(final QBCallback cb, final Result r, final boolean withContext, final Object context) {
		if (QBSettings.getInstance().logLevel == LogLevel.DEBUG) Log.d("QuickBlox", r.getClass().getSimpleName() + " " + r.getStatusCode() + " " + r.getErrors());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (withContext) cb.onComplete(r, context);
				else cb.onComplete(r);
			}
		});
	}

	/** The refusal when there is no session (or no session user and one is needed); notes the user's request time. */
	private static Result refused(boolean needUser) {
		if (!session) return new Result(401, "Token is required");
		if (me != null) user(me).lastRequestAt = now();
		return needUser && me == null ? new Result(403, "Forbidden. Need user.") : null;
	}

	public static synchronized Result createSession() {
		QBSettings c = QBSettings.getInstance();
		if (c.appId == null || c.authKey == null || c.authSecret == null) return new Result(401, "Unauthorized");
		session = true;
		me = null;
		return new Result();
	}

	private static QBUser user(Integer id) {
		for (QBUser u : users) if (u.getId().equals(id)) return u;
		return null;
	}

	private static QBUser out(QBUser u) {
		QBUser c = new QBUser();
		u.copyFieldsTo(c);
		c.setPassword(null);
		return c;
	}

	private static boolean same(String a, String b) {
		return a != null && a.equalsIgnoreCase(b);
	}

	public static synchronized Result signUp(QBUser n) {
		Result r = refused(false);
		if (r != null) return r;
		for (QBUser u : users) if (same(u.getEmail(), n.getEmail()) || same(u.getLogin(), n.getLogin())) return new Result(422, "email or login has already been taken");
		QBUser u = new QBUser();
		n.copyFieldsTo(u);
		u.setId(++lastId);
		u.createdAt = now();
		u.lastRequestAt = null;
		users.add(u);
		return new QBUserResult(out(u));
	}

	public static synchronized Result signIn(String email, String password) {
		Result r = refused(false);
		if (r != null) return r;
		for (QBUser u : users) {
			if (same(u.getEmail(), email) && password != null && password.equals(u.getPassword())) {
				me = u.getId();
				u.lastRequestAt = now();
				return new QBUserResult(out(u));
			}
		}
		return new Result(401, "Unauthorized");
	}

	public static synchronized Result signOut() {
		Result r = refused(false);
		me = null;
		return r != null ? r : new Result();
	}

	/** Changes only the fields set on p (tags when non-empty; website not updatable), of the session user only. */
	public static synchronized Result updateUser(QBUser p) {
		Result r = refused(true);
		if (r != null) return r;
		if (!me.equals(p.getId())) return new Result(403, "Forbidden. You can update only yourself.");
		QBUser u = user(me);
		if (p.getLogin() != null) u.setLogin(p.getLogin());
		if (p.getEmail() != null) u.setEmail(p.getEmail());
		if (p.getPassword() != null) u.setPassword(p.getPassword());
		if (p.getFullName() != null) u.setFullName(p.getFullName());
		if (p.getFileId() != null) u.setFileId(p.getFileId());
		if (p.getTags().size() > 0) {
			u.getTags().clear();
			u.getTags().addAll(p.getTags());
		}
		return new QBUserResult(out(u));
	}

	public static synchronized Result getUser(int id) {
		Result r = refused(false);
		if (r != null) return r;
		QBUser u = user(id);
		return u == null ? new Result(404, "Entity you are looking for was not found") : new QBUserResult(out(u));
	}

	// Custom objects: records of all classes in creation order; fields hold Strings and ArrayLists, user_id the owner's id.

	private static Object value(Object v) {
		return v instanceof List ? new ArrayList<Object>((List<?>) v) : v == null ? null : String.valueOf(v);
	}

	private static QBCustomObject copy(QBCustomObject o, List<Object> output) {
		QBCustomObject c = new QBCustomObject();
		c.setClassName(o.getClassName());
		c.setCustomObjectId(o.getCustomObjectId());
		for (Map.Entry<String, Object> e : o.getFields().entrySet()) {
			if (output == null || output.contains(e.getKey())) c.getFields().put(e.getKey(), value(e.getValue()));
		}
		return c;
	}

	private static QBCustomObject object(String className, String id) {
		for (QBCustomObject o : objects) if (o.getClassName().equals(className) && o.getCustomObjectId().equals(id)) return o;
		return null;
	}

	private static boolean matches(QBCustomObject o, QBCustomObjectRequestBuilder b) {
		for (Map.Entry<String, Object> e : b.filters.entrySet()) {
			Object v = e.getValue(), s = o.getFields().get(e.getKey());
			if (v instanceof String) {
				try {
					v = URLDecoder.decode((String) v, "UTF-8");
				} catch (Exception x) {
					// not URL-encoded: compare as given
				}
			}
			// Each filter key is taken as a plain field name and compared for exact equality;
			// QuickBlox also reads operators such as lt, gt and in from the key, which this stub
			// does not.
			if (s == null || !s.toString().equals(String.valueOf(v))) return false;
		}
		return true;
	}

	public static synchronized Result getObjects(String className, QBCustomObjectRequestBuilder b) {
		Result r = refused(false);
		if (r != null) return r;
		ArrayList<QBCustomObject> found = new ArrayList<QBCustomObject>();
		// Every matching record comes back, unsorted and unpaged; QuickBlox returns at most 100
		// records per request unless a limit is given.
		for (QBCustomObject o : objects) {
			if (o.getClassName().equals(className) && (b == null || matches(o, b))) found.add(copy(o, b == null ? null : b.outputFields));
		}
		return new QBCustomObjectLimitedResult(found);
	}

	public static synchronized Result createObject(QBCustomObject n) {
		Result r = refused(true);
		if (r != null) return r;
		QBCustomObject o = new QBCustomObject();
		o.setClassName(n.getClassName());
		o.setCustomObjectId(String.format("%024x", ++lastId));
		for (Map.Entry<String, Object> e : n.getFields().entrySet()) o.getFields().put(e.getKey(), value(e.getValue()));
		o.getFields().put("user_id", String.valueOf(me));
		objects.add(o);
		return new QBCustomObjectResult(copy(o, null));
	}

	/** Merges the given fields; keys inc[f] add to f numerically, add_to_set[f] add the value to list f if absent. */
	public static synchronized Result updateObject(QBCustomObject n) {
		Result r = refused(true);
		if (r != null) return r;
		// Neither this nor deleteObjects checks that the session user owns the record; QuickBlox
		// lets only the owner update or delete a record unless its permissions allow others.
		QBCustomObject o = object(n.getClassName(), n.getCustomObjectId());
		if (o == null) return new Result(404, "Entity you are looking for was not found");
		HashMap<String, Object> f = o.getFields();
		for (Map.Entry<String, Object> e : n.getFields().entrySet()) {
			String k = e.getKey();
			int i = k.indexOf('[');
			String op = i > 0 && k.endsWith("]") ? k.substring(0, i) : "", name = op.isEmpty() ? k : k.substring(i + 1, k.length() - 1);
			if (op.equals("inc")) {
				BigDecimal old = new BigDecimal(f.get(name) == null ? "0" : f.get(name).toString().trim());
				f.put(name, old.add(new BigDecimal(String.valueOf(e.getValue()).trim())).toPlainString());
			} else if (op.equals("add_to_set")) {
				@SuppressWarnings("unchecked")
				List<Object> list = f.get(name) instanceof List ? (List<Object>) f.get(name) : new ArrayList<Object>();
				boolean found = false;
				for (Object item : list) found |= String.valueOf(item).equals(String.valueOf(e.getValue()));
				if (!found) list.add(e.getValue());
				f.put(name, list);
			} else {
				f.put(k, value(e.getValue()));
			}
		}
		return new QBCustomObjectResult(copy(o, null));
	}

	/** Deletes the records; a single delete (batch false) of a missing record answers 404. */
	public static synchronized Result deleteObjects(String className, List<String> ids, boolean batch) {
		Result r = refused(true);
		if (r != null) return r;
		for (String id : ids) {
			QBCustomObject o = object(className, id);
			if (o == null && !batch) return new Result(404, "Entity you are looking for was not found");
			objects.remove(o);
		}
		return new Result();
	}

	// Locations: check-ins in creation order, each with its user's id and unix creation time.

	private static QBLocation out(QBLocation l) {
		QBLocation c = new QBLocation(l.getLatitude(), l.getLongitude(), l.status);
		c.userId = l.userId;
		c.createdAt = l.createdAt;
		c.user = out(user(l.userId));
		return c;
	}

	/** Great-circle distance in km. */
	private static double km(QBLocation l, double lat, double lon) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(l.getLatitude()), dp = p2 - p1, dl = Math.toRadians(l.getLongitude() - lon);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static synchronized Result createLocation(QBLocation n) {
		Result r = refused(true);
		if (r != null) return r;
		QBLocation l = new QBLocation(n.getLatitude(), n.getLongitude(), n.status);
		l.userId = me;
		l.createdAt = now().getTime() / 1000;
		locations.add(l);
		return new QBLocationResult(out(l));
	}

	public static synchronized Result getLocations(final QBLocationRequestBuilder b) {
		Result r = refused(false);
		if (r != null) return r;
		List<QBLocation> found = new ArrayList<QBLocation>();
		for (int i = 0; i < locations.size(); i++) {
			QBLocation l = locations.get(i);
			boolean later = false;
			for (int j = i + 1; j < locations.size() && b.lastOnly; j++) later |= locations.get(j).userId.equals(l.userId);
			if (later || (b.userId != null && l.userId.longValue() != b.userId) || l.createdAt < b.minCreatedAt) continue;
			if (b.radiusKm == null || km(l, b.radiusLatitude, b.radiusLongitude) <= b.radiusKm) found.add(l);
		}
		if (b.sortField == SortField.DISTANCE) {
			Collections.sort(found, new Comparator<QBLocation>() {
				public int compare(QBLocation x, QBLocation y) {
					return Double.compare(km(x, b.latitude, b.longitude), km(y, b.latitude, b.longitude));
				}
			});
		}
		List<QBLocation> page = new ArrayList<QBLocation>();
		for (int i = (b.page - 1) * b.perPage; i >= 0 && i < found.size() && page.size() < b.perPage; i++) page.add(out(found.get(i)));
		return new QBLocationPagedResult(page);
	}

	// Files: copies in a scratch folder, named by id.

	/** Stores a copy of f as a new file (id null) or over file id; answers the id and a file:// URL. */
	public static synchronized Result storeFile(File f, Integer id) {
		Result r = refused(true);
		if (r != null) return r;
		try {
			if (blobs == null) blobs = Files.createTempDirectory("quickblox-blobs").toFile();
			if (id != null && !new File(blobs, String.valueOf(id)).exists()) return new Result(404, "Entity you are looking for was not found");
			File copy = new File(blobs, String.valueOf(id != null ? id : (id = ++lastId)));
			Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new QBFileUploadTaskResult(new QBFile(id, "file://" + copy.getAbsolutePath()));
		} catch (IOException e) {
			return new Result(422, e.toString());
		}
	}

	// Push: one subscription per device, bound to the user who subscribed on it.

	public static synchronized Result subscribe(String registrationId, String deviceId, QBEnvironment env) {
		Result r = refused(true);
		if (r != null) return r;
		devices.put(deviceId, new Object[] { registrationId, me, env });
		return new Result();
	}

	/** Delivers the message through GCM to each device subscribed by a target user. */
	public static synchronized Result createEvent(QBEvent e) {
		Result r = refused(false);
		if (r != null) return r;
		int delivered = 0;
		for (Object[] d : devices.values()) {
			if (e.userIds.contains(d[1]) && d[2] == e.environment && GoogleCloudMessaging.deliver((String) d[0], e.message)) delivered++;
		}
		return delivered > 0 ? new Result() : new Result(422, "No one can receive the message");
	}
}
