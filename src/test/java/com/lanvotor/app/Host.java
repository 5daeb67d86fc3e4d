package com.lanvotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.lanvotor.app.activities.ItIsMatchActivity;
import com.lanvotor.app.activities.MainSearchingActivity;
import com.lanvotor.app.activities.ShowRecommendationsActivity;
import com.lanvotor.app.activities.SplashActivity;
import com.lanvotor.app.objects.UserProfile;
import com.lanvotor.app.services.MyBackend;
import com.lanvotor.app.services.MyEmailService;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.locations.QBLocations;
import com.quickblox.module.locations.model.QBLocation;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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
		idleUntil("the intro screens", 20000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity intro = next(splash);
		intro.findViewById(R.id.introscreens_btnLogInLinkedIn).performClick();
		final WebView web = (WebView) next(intro).findViewById(R.id.linkedinauth_webkitWebView1);
		idleUntil("the sign-in page", 20000, () -> shadowOf(web).getLastLoadedUrl() != null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browse(shadowOf(web).getLastLoadedUrl(), email, password));
		idleUntil("the searching screen", 60000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		return splash;
	}

	/** Plays the browser: sends the sign-in form of the page at url and returns where the answer redirects. */
	public static String browse(String url, String email, String password) throws Exception {
		String token = url.substring(url.indexOf("oauth_token=") + 12).split("&")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(url.split("\\?")[0]).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("oauth_token=" + token + (email == null ? "&cancel=Cancel" : "&email=" + URLEncoder.encode(email, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8"))).getBytes("UTF-8"));
		}
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** Runs the main looper, as the phone would, until the condition holds; fails after the timeout. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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

	/** Waits until the app starts the given screen and returns that start; other screens started meanwhile are passed over. */
	public static Intent started(final Class<? extends Activity> cls) throws Exception {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] found = new Intent[1];
		idleUntil(cls.getSimpleName(), 30000, () -> {
			for (Intent i; found[0] == null && (i = app.getNextStartedActivity()) != null; ) {
				found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the screen once the app starts it. */
	public static <T extends Activity> T open(Class<T> cls) throws Exception {
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/**
	 * The signed-in user gets a match as the app makes one: the partner asks over chat, the app adds its card to the
	 * recommendations, the searching screen hands over to them and the user votes no until the partner's card, then
	 * yes. Returns ItIsMatchActivity.
	 */
	public static Activity match(Partner partner) throws Exception {
		idleUntil("the chat login", 30000, () -> QBChatService.getInstance().isLoggedIn());
		idleUntil("the partner's chat login", 20000, partner.chat::isLoggedIn);
		partner.out = partner.chat.createChat();
		partner.out.addChatMessageListener(partner);
		int me = MyBackend.getInstance().currentUser.qbUser.getId();
		partner.signal(me, Presence.Type.subscribe, "1", "(sendContactRequest: " + partner.user.getId() + " --> " + me + ")");
		idleUntil("the partner's card", 60000, () -> {
			for (UserProfile card : MyBackend.getInstance().matches.arrayRecommendations) {
				if (card.qbUser.getId().equals(partner.user.getId())) {
					return true;
				}
			}
			return false;
		});
		open(MainSearchingActivity.class);
		final Activity cards = open(ShowRecommendationsActivity.class);
		while (!screen(cards).contains("[" + partner.name + "]")) {
			final String shown = screen(cards);
			cards.findViewById(R.id.myprofile_btnVoteNo).performClick();
			idleUntil("the next card", 10000, () -> !screen(cards).equals(shown));
		}
		cards.findViewById(R.id.myprofile_btnVoteYes).performClick();
		return open(ItIsMatchActivity.class);
	}

	/**
	 * Another user of the QuickBlox stand-in, made as itself before the app signs in (the server answers later): a
	 * profile with a position, a placeholder education and a check-in. Once its id is known it logs in to Prosody with
	 * its own client (before the app's chat login, so that MyChat keeps its own connection) and chats in MyChat's protocol.
	 */
	public static final class Partner implements ChatMessageListener {
		public final String name;
		public final QBUser user = new QBUser();
		public final QBChatService chat = new QBChatService();
		public final List<Message> got = new CopyOnWriteArrayList<Message>();
		private QBPrivateChat out;

		public Partner(String firstName) {
			name = firstName;
			user.setEmail(firstName.toLowerCase() + "." + System.nanoTime() + "@example.com");
			user.setPassword("partner-pass");
			QBAuth.createSession(new QBCallbackImpl());
			QBUsers.signUp(user, new QBCallbackImpl() {
				@Override
				public void onComplete(Result result, Object context) {
					user.setId(((QBUserResult) result).getUser().getId());
					chat.loginWithUser(user, new SessionCallback() {
						@Override
						public void onLoginSuccess() {
						}

						@Override
						public void onLoginError(String error) {
						}
					});
				}
			}, "UserRegistration");
			QBUsers.signInByEmail(user.getEmail(), user.getPassword(), new QBCallbackImpl(), "UserLogin");
			create("UserProfile", "firstName", firstName, "headline", "Engineer at Acme");
			create("Position", "title", "Engineer", "companyName", "Acme");
			create("Education", "schoolName", "Tech School", "notes", "[AHEADAPP]");
			QBLocations.createLocation(new QBLocation(60.17, 24.94, "Ahead: my Android location"), new QBCallbackImpl());
		}

		private static void create(String className, String... fields) {
			QBCustomObject o = new QBCustomObject();
			o.setClassName(className);
			for (int i = 0; i < fields.length; i += 2) {
				o.getFields().put(fields[i], fields[i + 1]);
			}
			QBCustomObjects.createObject(o, new QBCallbackImpl());
		}

		@Override
		public boolean accept(Message.Type type) {
			return true;
		}

		@Override
		public void processMessage(Message m) {
			got.add(m);
		}

		/** Sends a chat message with MyChat's parameters (name, value, ...). */
		public void send(int to, String body, String... params) throws Exception {
			DefaultPacketExtension ext = new DefaultPacketExtension("extraParams", "");
			for (int i = 0; i < params.length; i += 2) {
				ext.setValue(params[i], params[i + 1]);
			}
			Message m = new Message();
			m.setType(Message.Type.chat);
			m.setBody(body);
			m.addExtension(ext);
			out.sendMessage(to, m);
		}

		/** A match signal as MyChat sends it: the presence, then the message of that request type. */
		public void signal(int to, Presence.Type presence, String requestType, String body) throws Exception {
			chat.sendPresenceToUser(new Presence(presence), to);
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
