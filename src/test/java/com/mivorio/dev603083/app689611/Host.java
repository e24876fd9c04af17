package com.mivorio.dev603083.app689611;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and AppStart: it binds the screens to real AudioService and
 * AudioCacheService instances, hands every started service its intents, and destroys a started
 * service that stops itself. It also serves the episodes over HTTP on 127.0.0.1: /gate/ sends
 * 5 MB, taking a permit of this test's gate before its headers and again after half of it,
 * /missing/ answers 404, /html/ sends text/html, others 3000 bytes of audio/mpeg.
 */
class Host {
	static final String P = "com.mivorio.dev603083.app689611.";
	static final List<String> accepts = new CopyOnWriteArrayList<>();
	static volatile Semaphore gate;
	private static HttpServer server;
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private int downloaderStartId;

	Host() {
		gate = new Semaphore(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		for (String action : new String[] { "audio.action.START", "audio.action.PLAY" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
		accepts.clear();
	}

	static synchronized String url(String path) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path1 = exchange.getRequestURI().getPath();
				accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
				boolean gated = path1.startsWith("/gate/");
				Semaphore wait = gate;
				if (gated) {
					wait.acquireUninterruptibly();
				}
				exchange.getResponseHeaders().set("Content-Type", path1.startsWith("/html/") ? "text/html" : "audio/mpeg");
				int size = gated ? 5 << 20 : 3000;
				exchange.sendResponseHeaders(path1.startsWith("/missing/") ? 404 : 200, size);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(new byte[size / 2]);
					if (gated) {
						wait.acquireUninterruptibly();
					}
					out.write(new byte[size - size / 2]);
				} catch (java.io.IOException e) {
					// the client went away
				}
			});
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Episodes at these server paths (or file paths), "Episode 1" first; the second has no description. */
	static Playlist playlist(String... paths) throws Exception {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < paths.length; i++) {
			items.add(new AudioItem("Episode " + (i + 1), "Ann", "Show", "Tue, 01 Dec 2026 09:00:00 +0000", i == 1 ? null : "About " + (i + 1),
					paths[i].startsWith("/") ? paths[i] : url("/" + paths[i]), "audio/mpeg", 60));
		}
		Playlist playlist = new Playlist(Podcast39789_Episode.class.getName(), "Podcast39789", items);
		Podcast39789_PlaylistManager.setPlaylist(playlist);
		return playlist;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		reap();
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Destroys FileDownloader (the one service that is only started) once it stops itself. */
	private void reap() {
		ServiceController<? extends Service> controller = services.get(FileDownloader.class.getName());
		if (controller != null) {
			ShadowService shadow = shadowOf(controller.get());
			// A plain stopSelf(), or stopSelf(id) for the last start, as the system honours them.
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == downloaderStartId)) {
				services.remove(FileDownloader.class.getName()).destroy();
			}
		}
	}

	/** Runs the main thread's due tasks and hands started services their intents, until neither is left. */
	void idle() {
		for (Intent intent = null; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				reap();
				return;
			}
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
				ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
				startId++;
				if (service instanceof FileDownloader) {
					downloaderStartId = startId;
				}
				service.onStartCommand(intent, 0, startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	void idleFor(long millis) {
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Idles until the condition holds, for work on other threads; fails after ten seconds. */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	/** The local broadcasts with these actions (without the package prefix), as they arrive. */
	List<Intent> record(String... actions) {
		List<Intent> intents = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(P + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter);
		return intents;
	}

	ActivityController<Podcast39789_Episode> episode(Intent intent) {
		ActivityController<Podcast39789_Episode> controller = Robolectric.buildActivity(Podcast39789_Episode.class, intent).setup();
		idle();
		return controller;
	}

	Podcast39789_Episode open(int track) {
		return episode(new Intent(app, Podcast39789_Episode.class).putExtra("TRACK_INDEX", track)).get();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
