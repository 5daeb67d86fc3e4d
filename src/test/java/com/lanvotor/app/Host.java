package com.lanvotor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.kevinsawicki.http.HttpRequest;
import com.lanvotor.app.activities.FirstProfileSelectionActivity;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.LinkedinAuthenticationActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.AppUtils;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyChat;
import com.lanvotor.app.services.MyEmailService;
import com.lanvotor.app.services.MyLinkedIn;
import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.content.QBContent;
import com.quickblox.module.content.result.QBFileUploadTaskResult;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.locations.QBLocations;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import standin.LinkedInServer;
import standin.SendGridServer;

/**
 * The host's part in the start and the tests: the stand-in servers, the main looper, and the screens a user sees.
 */
public final class Host {
	public static LinkedInServer linkedIn;
	public static SendGridServer sendGrid;

	private Host() {
	}

	/** Starts the LinkedIn and SendGrid stand-ins on 127.0.0.1 and points the app's settings at them. */
	public static void startServers() throws Exception {
		if (linkedIn == null) {
			linkedIn = LinkedInServer.start(0);
			System.setProperty("linkedin.baseUrl", "http://127.0.0.1:" + linkedIn.getPort());
			sendGrid = SendGridServer.start(0, MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
			HttpRequest.setConnectionFactory(sendGrid.connectionFactory());
		}
	}

	/**
	 * A user signs in as a user does: the splash finds no user, the intro's LinkedIn button opens the sign-in page,
	 * the member signs in at the LinkedIn stand-in and the browser hands the redirect to the screen. Returns the splash,
	 * which stays open underneath, once the user has landed on MainSearchingActivity.
	 */
	public static SplashActivity signIn(String email, String password) throws Exception {
		startServers();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		browse(auth(intro(splash)), email, password);
		idleUntil("the searching screen", 60000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	/** Waits for the splash to open the intro (it finds no user) and opens it. */
	public static Activity intro(final SplashActivity splash) throws Exception {
		idleUntil("the intro screens", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash);
	}

	/** Taps the intro's LinkedIn button, opens the LinkedIn screen and waits for its sign-in page. */
	public static Activity auth(Activity intro) throws Exception {
		intro.findViewById(R.id.introscreens_btnLogInLinkedIn).performClick();
		Activity auth = next(intro);
		final WebView web = (WebView) auth.findViewById(R.id.linkedinauth_webkitWebView1);
		idleUntil("the sign-in page", 20000, () -> shadowOf(web).getLastLoadedUrl() != null);
		return auth;
	}

	/** A new user signs in (see signIn), keeps the first profile selection as it is and lands on the recommendation cards. */
	public static ShowRecommendationsActivity cards(String email, String password) throws Exception {
		return cards(signIn(email, password));
	}

	/** From the splash that started the searching screen: the first profile selection kept as it is, the recommendation cards. */
	public static ShowRecommendationsActivity cards(SplashActivity splash) {
		MainSearchingActivity main = open(splash);
		FirstProfileSelectionActivity first = open(main);
		first.findViewById(R.id.firstprofileselection_buttonEnter).performClick();
		back(first, main);
		return open(main);
	}

	/** The app starts again as a new process (NewProcess); its splash, once that has started the next screen. */
	public static SplashActivity restart() throws Exception {
		RuntimeEnvironment.getApplication().onCreate();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("the next screen", 30000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	/** Opens the menu from the screen's action bar. */
	public static Activity menu(Activity from) {
		return action(from, R.id.actionbar_gomenu);
	}

	/** Taps the item of the screen's action bar and opens the screen it starts. */
	public static <T extends Activity> T action(Activity from, int item) {
		from.onOptionsItemSelected(shadowOf(from).getOptionsMenu().findItem(item));
		return open(from);
	}

	/** Plays the browser: the member signs in (or cancels, email null) on the screen's page, whose redirect goes to the screen. */
	public static void browse(Activity auth, String email, String password) throws Exception {
		WebView web = (WebView) auth.findViewById(R.id.linkedinauth_webkitWebView1);
		String url = shadowOf(web).getLastLoadedUrl();
		String token = url.substring(url.indexOf("oauth_token=") + 12).split("&")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(url.split("\\?")[0]).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("oauth_token=" + token + (email == null ? "&cancel=Cancel" : "&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8"))).getBytes("UTF-8"));
		}
		c.getResponseCode();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
	}

	/**
	 * Another user, as the app leaves one in QuickBlox: signed up with the tags given, a picture, a UserProfile (project
	 * https://www.<name>.example/), a Position, an Education, UserActions, Statistics, and a check-in at lat/lon now.
	 * Call it before the app's user signs in: it takes the session. Returns the user with id and password.
	 */
	public static QBUser seedUser(String name, double lat, double lon, String... tags) throws Exception {
		QBUser u = account(name, tags);
		final File png = File.createTempFile("seed", ".png");
		ImageIO.write(new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB), "png", png);
		create("UserProfile", "firstName", name, "headline", name + "'s headline", "locationPlace", "Helsinki", "industry", "Internet",
			"projectUrl", "https://www." + name.toLowerCase() + ".example/", "pictureUrl",
			((QBFileUploadTaskResult) sdk(cb -> QBContent.uploadFileTask(png, true, cb))).getFile().getPublicUrl());
		create("Position", "title", "Engineer", "companyName", name + " Ltd", "summary", "");
		create("Education", "schoolName", "Aalto", "degree", "MSc", "fieldOfStudy", "Physics", "notes", "");
		create("UserActions", "listYesVotes", Arrays.asList(0), "listNoVotes", Arrays.asList(0), "listMatches", Arrays.asList(0));
		create("Statistics", "totalViews", "0", "totalVotedYes", "0", "totalMatches", "0");
		sdk(cb -> QBLocations.createLocation(new QBLocation(lat, lon, "Ahead: my Android location"), cb));
		return u;
	}

	/** Another user with a unique address, which is also the password, signs up and in (see account). */
	public static QBUser account(String name, String... tags) throws Exception {
		QBUser u = new QBUser();
		u.setEmail(name.toLowerCase() + System.nanoTime() + "@example.com");
		u.setPassword(u.getEmail());
		u.setFullName(name + " Seed");
		u.getTags().addAll(Arrays.asList(tags));
		return account(u);
	}

	/** The user signs up and in through the SDK, taking the session (so call it before the app's user signs in); with its id. */
	public static QBUser account(final QBUser u) throws Exception {
		sdk(cb -> QBAuth.createSession(cb));
		u.setId(((QBUserResult) sdk(cb -> QBUsers.signUp(u, cb, null))).getUser().getId());
		sdk(cb -> QBUsers.signInByEmail(u.getEmail(), u.getPassword(), cb, null));
		return u;
	}

	/** Calls the QuickBlox SDK and runs the main looper until its answer, which must be a success. */
	public static Result sdk(Consumer<QBCallback> call) throws Exception {
		final Result[] answer = new Result[1];
		call.accept(new QBCallback() {
			public void onComplete(Result r) {
				answer[0] = r;
			}

			public void onComplete(Result r, Object context) {
				answer[0] = r;
			}
		});
		idleUntil("QuickBlox's answer", 5000, () -> answer[0] != null);
		if (!answer[0].isSuccess()) {
			throw new AssertionError(answer[0].getErrors());
		}
		return answer[0];
	}

	/** The fields of the user's first record of the class in QuickBlox; null when there is none. */
	public static HashMap<String, Object> record(String className, int userId) throws Exception {
		final QBCustomObjectRequestBuilder query = new QBCustomObjectRequestBuilder();
		query.eq("user_id", userId);
		ArrayList<QBCustomObject> found = ((QBCustomObjectLimitedResult) sdk(cb -> QBCustomObjects.getObjects(className, query, cb)))
			.getCustomObjects();
		return found.isEmpty() ? null : found.get(0).getFields();
	}

	/** A record made by the user signed in last. */
	public static void create(String className, Object... fields) throws Exception {
		final QBCustomObject o = new QBCustomObject();
		o.setClassName(className);
		for (int i = 0; i < fields.length; i += 2) {
			o.getFields().put((String) fields[i], fields[i + 1]);
		}
		sdk(cb -> QBCustomObjects.createObject(o, cb));
	}

	private static String settingsId;

	/** The server's AheadApp settings, kept by an admin user, get the field; sent at once, so the app's session reads them after. */
	public static void appSettings(String field, String value) throws Exception {
		QBUser admin = new QBUser();
		admin.setLogin("aheadadmin");
		admin.setEmail("admin@ahead.test");
		admin.setPassword("adminpass");
		QBUsers.signUp(admin, new QBCallbackImpl(), null);
		QBUsers.signInByEmail(admin.getEmail(), admin.getPassword(), new QBCallbackImpl(), null);
		QBCustomObject o = new QBCustomObject();
		o.setClassName("AheadApp");
		o.getFields().put(field, value);
		if (settingsId != null) {
			o.setCustomObjectId(settingsId);
			QBCustomObjects.updateObject(o, new QBCallbackImpl());
			return;
		}
		QBCustomObjects.createObject(o, new QBCallbackImpl() {
			@Override
			public void onComplete(Result result) {
				settingsId = ((QBCustomObjectResult) result).getCustomObject().getCustomObjectId();
			}
		});
		idleUntil("the settings", 5000, () -> settingsId != null);
	}

	/** Waits for a mail whose subject starts so at the SendGrid stand-in. */
	public static SendGridServer.Mail mail(String subject) throws Exception {
		final SendGridServer.Mail[] found = new SendGridServer.Mail[1];
		idleUntil("the mail '" + subject + "'", 20000, () -> {
			for (SendGridServer.Mail m : sendGrid.mails) {
				if (m.subject.startsWith(subject)) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The app's notification (id 1); null when there is none. */
	public static Notification notification() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** The user taps the notification, which must start the splash; the splash as it comes up. */
	public static SplashActivity tap(Notification n) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
	}

	/** Runs the main looper, as the phone would, until the condition holds; fails after the timeout. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the phone's clock goes on with the host's
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given time. */
	public static void idleFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		idleUntil("time", ms + 1000, () -> System.currentTimeMillis() >= end);
	}

	/** The system's part when a screen opens the next: it pauses, the next comes up, it stops, and goes if it finished. */
	public static <T extends Activity> T open(Activity from) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(from);
		T next = next(from);
		system.callActivityOnStop(from);
		if (from.isFinishing()) {
			system.callActivityOnDestroy(from);
		}
		return next;
	}

	/** The system's part when the top screen has finished: the screen under it comes back and the finished one goes. */
	public static void back(Activity finished, Activity under) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(finished);
		system.callActivityOnRestart(under);
		system.callActivityOnStart(under);
		system.callActivityOnResume(under);
		system.callActivityOnStop(finished);
		system.callActivityOnDestroy(finished);
	}

	/** Puts the phone at lat/lon: a fix from the location provider the app listens to. */
	public static void locate(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(manager.getBestProvider(new Criteria(), true));
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(manager).simulateLocation(fix);
	}

	/** The given user's own chat client on another phone: a Smack connection, logged in as the chat stand-in logs users in. */
	public static XMPPConnection chatAs(QBUser user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("quickblox.chat.port", 5222),
			QBChatUtils.DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		new AccountManager(connection).createAccount(String.valueOf(user.getId()), user.getPassword());
		connection.login(String.valueOf(user.getId()), user.getPassword(), "Smack");
		return connection;
	}

	/** Opens the screen the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The recommendation card as the user reads it, once its vote buttons are on again. */
	public static String card(final Activity cards) throws Exception {
		idleUntil("the card", 10000, () -> cards.findViewById(R.id.myprofile_btnVoteNo).isEnabled());
		return screen(cards);
	}

	/** The screen as a user reads it: its name and the texts of its visible views. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(":");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** App as a new process starts it, without the statics a test before left: each test, and a restart, is a new process. */
	public static class NewProcess extends App {
		@Override
		public void onCreate() {
			try {
				MyBackend backend = (MyBackend) get(MyBackend.class, "instance");
				if (backend != null) {
					backend.isDownloadTaskRunning = false;
				}
				QBChatService.getInstance().logout();
				for (Class<?> c : Arrays.asList(MyBackend.class, MyChat.class, MyLinkedIn.class, AppUtils.class, MyEmailService.class)) {
					set(c, "instance", null);
					set(c, "sbIsFirstRun", true);
				}
				set(LocalBroadcastManager.class, "mInstance", null);
				set(LinkedinAuthenticationActivity.class, "authInProgress", false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * The signed-in user gets a match as the app makes one: the partner asks over chat, the app adds its card, the
	 * searching screen (after the first profile selection) hands over to the cards, and the user votes no until the
	 * partner's card, then yes. Returns the "it is a match" screen.
	 */
	public static ItIsMatchActivity match(SplashActivity splash, final Partner partner) throws Exception {
		final MyBackend backend = MyBackend.getInstance();
		int me = backend.currentUser.qbUser.getId();
		partner.signal(me, Presence.Type.subscribe, "1", "(sendContactRequest: " + partner.user.getId() + " --> " + me + ")");
		idleUntil("the partner's card", 60000, () -> {
			for (UserProfile card : backend.matches.arrayRecommendations) {
				if (card.qbUser.getId().equals(partner.user.getId())) {
					return true;
				}
			}
			return false;
		});
		final ShowRecommendationsActivity cards = cards(splash);
		while (!card(cards).contains("[" + partner.name + "]")) {
			cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
		}
		cards.findViewById(R.id.myprofile_btnVoteYes).performClick();
		idleUntil("the match", 5000, () -> shadowOf(cards).peekNextStartedActivity() != null);
		return open(cards);
	}

	/** Another user (see account) whose phone's chat client (chatAs) speaks MyChat's protocol. */
	public static final class Partner {
		public final String name;
		public final QBUser user;
		public final XMPPConnection phone;
		public final List<Message> got = new CopyOnWriteArrayList<Message>();

		/** A user made here: a profile, a position, the placeholder education ("[AHEADAPP]" notes) and a check-in. */
		public Partner(String name) throws Exception {
			this(name, made(name));
		}

		public Partner(String name, QBUser user) throws Exception {
			this.name = name;
			this.user = user;
			phone = chatAs(user);
			phone.addPacketListener(p -> got.add((Message) p), new MessageTypeFilter(Message.Type.chat));
		}

		private static QBUser made(String name) throws Exception {
			QBUser u = account(name);
			create("UserProfile", "firstName", name, "headline", "Engineer at Acme");
			create("Position", "title", "Engineer", "companyName", "Acme");
			create("Education", "schoolName", "Aalto", "notes", "[AHEADAPP]");
			sdk(cb -> QBLocations.createLocation(new QBLocation(60.18, 24.94, "Ahead: my Android location"), cb));
			return u;
		}

		/** Sends a chat message with MyChat's parameters (name, value, ...). */
		public void send(int to, String body, String... params) {
			Message m = new Message(QBChatUtils.getChatLoginFull(to), Message.Type.chat);
			m.setBody(body);
			DefaultPacketExtension ext = new DefaultPacketExtension("extraParams", "");
			for (int i = 0; i < params.length; i += 2) {
				ext.setValue(params[i], params[i + 1]);
			}
			m.addExtension(ext);
			phone.sendPacket(m);
		}

		/** A match signal as MyChat sends it: the presence, then the message of that request type. */
		public void signal(int to, Presence.Type presence, String requestType, String body) {
			Presence p = new Presence(presence);
			p.setTo(QBChatUtils.getChatLoginFull(to));
			phone.sendPacket(p);
			send(to, body, "matchrequest", "1", "requesttype", requestType);
		}

		/** Waits for a message from the app with this body (any if null) and these parameters (name, value, ...). */
		public Message waitFor(final String body, final String... params) throws Exception {
			final Message[] found = new Message[1];
			idleUntil(body + " " + String.join(" ", params) + " at the partner", 20000, () -> {
				for (Message m : got) {
					boolean all = body == null || body.equals(m.getBody());
					for (int i = 0; i < params.length; i += 2) {
						all &= params[i + 1].equals(param(m, params[i]));
					}
					found[0] = all ? m : found[0];
				}
				return found[0] != null;
			});
			return found[0];
		}

		public static String param(Message m, String name) {
			for (PacketExtension e : m.getExtensions()) {
				if (e instanceof DefaultPacketExtension && ((DefaultPacketExtension) e).getValue(name) != null) {
					return ((DefaultPacketExtension) e).getValue(name);
				}
			}
			return null;
		}
	}
}
