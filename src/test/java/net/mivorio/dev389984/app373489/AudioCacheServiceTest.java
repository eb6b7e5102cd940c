/*
 * Drives AudioCacheService under Robolectric against a real HTTP server on loopback and checks the
 * broadcasts and cache state that each action produces. setUp records every AudioCache broadcast
 * into received and starts the server on a free port. start builds the service; command sends it
 * an action and drains the main looper; runUntil starts the services it launched and polls a
 * condition. Downloads run on their own thread, and saves and loads run in separately started
 * services, so tests wait with runUntil instead of asserting at once. last and extra read the
 * newest matching broadcast.
 */
package net.mivorio.dev389984.app373489;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action, extra and broadcast name is this prefix plus a short suffix such as
	 * extra.FROM_URI.
	 */
	private static final String PREFIX = "net.mivorio.dev389984.app373489.";
	/**
	 * The body served for each audio path; download tests compare the saved file with it byte for
	 * byte.
	 */
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every broadcast the setUp receiver gets, in arrival order; last scans the whole list,
	 * so the newest match wins.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * One Accept header per request the server sees, so its size also counts how many fetches
	 * happened.
	 */
	private final List<String> accepts = new ArrayList<String>();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		// Only AudioCache.broadcast actions are recorded. The broadcasts that FileDownloader,
		// AudioCacheSaver and AudioCacheLoader send under their own names are not.
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		// An intent matches if all of its categories are in the filter, so this extra category
		// still lets category-less broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		// Port 0 lets the system pick a free port, and base reads the chosen port back from the
		// bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			// /slow streams 200 chunks with 50 ms pauses, about ten seconds, so a cancel can land
			// mid-transfer. /page answers text/html with a charset parameter, which FileDownloader
			// strips before comparing types. Every other path returns one audio/mpeg chunk.
			boolean slow = exchange.getRequestURI().getPath().equals("/slow");
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the server use chunked encoding for the slow body, whose size is
			// not declared; other paths send exactly AUDIO's length.
			exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 200 : 1); i++) {
					out.write(AUDIO);
					out.flush();
					if (slow) {
						Thread.sleep(50);
					}
				}
			}
			catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port before the next test.
		server.stop(0);
	}

	private ServiceController<AudioCacheService> start() {
		// The start intent goes in with start id 1, and creating the service plus this first start
		// is what the first test expects to register three receivers.
		return Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START")).create().startCommand(0, 1);
	}

	/**
	 * Extras come as name/value pairs, so an odd count throws on the missing value. The looper
	 * drain at the end lets broadcasts the action sent reach received before the caller asserts.
	 */
	private void command(AudioCacheService service, String action, String... extras) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
		}
		service.onStartCommand(intent, 0, 2);
		shadowOf(getMainLooper()).idle();
	}

	// Plays the host: runs each service that was started, and delivers broadcasts, until the condition holds.
	private void runUntil(BooleanSupplier condition) throws Exception {
		// The limit is ten seconds. The condition is tested only after a round, so a condition
		// that is already true still costs one round.
		long end = System.currentTimeMillis() + 10000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Robolectric records startService calls instead of running them, so each queued
			// intent is built and started here in order. Each intent must name a component,
			// because its class is looked up by name.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next).create().startCommand(0, 1);
			}
			// Idling delivers what those services and the download threads broadcast, so the
			// service can react before the condition is tested.
			shadowOf(getMainLooper()).idle();
		} while (!condition.getAsBoolean());
	}

	/**
	 * Returns the newest recorded broadcast with the given AudioCache action, or null when none
	 * came; extra expects at least one to exist.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	private String extra(String action, String name) {
		return last(action).getStringExtra(PREFIX + "extra." + name);
	}

	@Test
	public void startBuildsAnEmptyCacheAndRegistersItsReceivers() {
		// The count is taken against the earlier total, which already includes the setUp receiver.
		int before = shadowOf(app).getRegisteredReceivers().size();
		AudioCacheService service = start().get();
		assertEquals(before + 3, shadowOf(app).getRegisteredReceivers().size());
		assertFalse(service.contains(base + "/a"));
	}

	@Test
	public void setItemPutsTheItemIntoTheCache() {
		AudioCacheService service = start().get();
		// SET_ITEM with FROM_URI and TITLE is expected to add the URL with that title.
		command(service, "SET_ITEM", "FROM_URI", base + "/a", "TITLE", "Song A");
		assertTrue(service.contains(base + "/a"));
		assertEquals("Song A", service.getTitle(base + "/a"));
	}

	@Test
	public void aBoundClientHearsEveryStatusChange() {
		ServiceController<AudioCacheService> controller = start();
		// Binding and unwrapping the ServiceBinder gives the service object a bound client would
		// call.
		AudioCacheService service = ((ServiceBinder)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
		List<String> heard = new ArrayList<String>();
		service.setListener((url, status) -> heard.add(url + " " + status));
		command(service, "SET_ITEM", "FROM_URI", base + "/a", "TITLE", "Song A");
		service.setStatus(base + "/a", CacheStatus.READY);
		shadowOf(getMainLooper()).idle();
		// heard holds only the READY entry, which shows that SET_ITEM itself caused no status
		// change. The matching STATUS_CHANGE broadcast names the URL under FILE and the status by
		// its constant name.
		assertEquals(List.of(base + "/a READY"), heard);
		assertEquals("READY", extra("STATUS_CHANGE", "STATUS"));
		assertEquals(base + "/a", extra("STATUS_CHANGE", "FILE"));
		assertEquals(CacheStatus.READY, service.getItem(base + "/a").status);
	}

	@Test
	public void downloadFetchesEachUrlIntoItsPathOnce() throws Exception {
		AudioCacheService service = start().get();
		command(service, "DOWNLOAD", "FROM_URI", base + "/a");
		// The second download carries AUDIO-free AUTOPLAY true and is sent without draining; it
		// must be QUEUED at once, and its autoplay must come back in its DOWNLOADED broadcast.
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", base + "/b").putExtra(PREFIX + "extra.AUTOPLAY", true), 0, 3);
		assertEquals(CacheStatus.QUEUED, service.getStatus(base + "/b"));
		runUntil(() -> service.getStatus(base + "/a") == CacheStatus.DOWNLOADED && service.getStatus(base + "/b") == CacheStatus.DOWNLOADED);
		for (String url : new String[] {base + "/a", base + "/b"}) {
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
			assertTrue(service.getItem(url).playable);
		}
		assertEquals(List.of("audio/*", "audio/*"), accepts);
		// Every DOWNLOADED broadcast must point at the path the cache now reports, and only b's
		// carries autoplay true.
		for (Intent downloaded : received) {
			String url = downloaded.getStringExtra(PREFIX + "extra.FROM_URI");
			if (downloaded.getAction().endsWith("DOWNLOADED")) {
				assertEquals(service.getFilePath(url), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
				assertEquals(url.endsWith("/b"), downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
			}
		}

		// A URL already downloaded is answered with ALREADY_IN_CACHE, and no new downloader is
		// started.
		command(service, "DOWNLOAD", "FROM_URI", base + "/a");
		assertEquals(base + "/a", extra("ALREADY_IN_CACHE", "FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anUnacceptableResponseEndsInError() throws Exception {
		AudioCacheService service = start().get();
		// /page answers text/html, so the download must end in ERROR. Its message names the type,
		// FILE names the URL, and no file exists at the item's path.
		command(service, "DOWNLOAD", "FROM_URI", base + "/page");
		runUntil(() -> service.getStatus(base + "/page") == CacheStatus.ERROR);
		assertTrue(extra("ERROR", "ERROR_MESSAGE").contains("text/html"));
		assertEquals(base + "/page", extra("ERROR", "FILE"));
		assertFalse(new File(service.getFilePath(base + "/page")).exists());
	}

	@Test
	public void offlineNothingStarts() {
		// NetworkUtil.isConnected reports false when the active network is null. The test expects
		// DOWNLOAD then to start nothing and to leave the status at NONE.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AudioCacheService service = start().get();
		command(service, "DOWNLOAD", "FROM_URI", base + "/a");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheStatus.NONE, service.getStatus(base + "/a"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = start().get();
		command(service, "DOWNLOAD", "FROM_URI", base + "/slow");
		// Waiting for DOWNLOADING before cancelling makes the cancel reach a transfer in progress,
		// well inside the ten seconds /slow needs.
		runUntil(() -> service.getStatus(base + "/slow") == CacheStatus.DOWNLOADING);
		service.cancelDownload(base + "/slow");
		runUntil(() -> service.getStatus(base + "/slow") == CacheStatus.CANCELLED);
		// On cancel the partial file must be deleted.
		assertFalse(new File(service.getFilePath(base + "/slow")).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		// deleting needs no network
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AudioCacheService service = start().get();
		// A real temporary file is registered as the URL's playable download, so DELETE has
		// something to remove.
		File file = File.createTempFile("cached", ".mp3");
		service.setPath(base + "/a", file.getPath());
		service.setPlayable(base + "/a", true);
		command(service, "DELETE", "FROM_URI", base + "/a");
		// DELETED comes only after the delete finishes, so the test waits for it.
		runUntil(() -> last("DELETED") != null);
		assertFalse(file.exists());
		// These checks match DeleteCallback's success path: READY, not playable, and the deleted
		// path under TO_PATH.
		assertEquals(CacheStatus.READY, service.getStatus(base + "/a"));
		assertFalse(service.getItem(base + "/a").playable);
		assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));

		// the file is gone already: READY at once, with no task
		service.setPlayable(base + "/a", true);
		// The status is set to DOWNLOADED first, so the READY check below can only pass if this
		// DELETE resets it.
		service.setStatus(base + "/a", CacheStatus.DOWNLOADED);
		command(service, "DELETE", "FROM_URI", base + "/a");
		assertEquals(CacheStatus.READY, service.getStatus(base + "/a"));
		assertFalse(service.getItem(base + "/a").playable);
	}

	@Test
	public void saveAndLoadTheCacheFile() throws Exception {
		AudioCacheService saving = start().get();
		command(saving, "SET_ITEM", "FROM_URI", base + "/a", "TITLE", "Song A");
		command(saving, "SET_ITEM", "FROM_URI", base + "/b", "TITLE", "Song B");
		saving.setPath(base + "/b", "/music/b.mp3");
		saving.setStatus(base + "/b", CacheStatus.DOWNLOADED);
		command(saving, "SAVE_CACHE");
		runUntil(() -> last("SAVED") != null);
		// With no FILENAME extra, the file name is expected to be the package name followed by
		// _cache.dat.
		assertEquals("net.mivorio.dev389984.app373489_cache.dat", extra("SAVED", "FILENAME"));

		// A fresh service instance loads the default file, so the titles and status must come from
		// disk.
		AudioCacheService loading = start().get();
		command(loading, "LOAD_CACHE");
		runUntil(() -> last("LOADED") != null);
		assertEquals("Song A", loading.getTitle(base + "/a"));
		assertEquals("Song B", loading.getTitle(base + "/b"));
		assertEquals(CacheStatus.DOWNLOADED, loading.getStatus(base + "/b"));
		assertEquals("/music/b.mp3", loading.getFilePath(base + "/b"));

		// A name with no such file must end in an ERROR broadcast, as AudioCacheLoader sends when
		// reading fails.
		command(loading, "LOAD_CACHE", "FILENAME", "missing.dat");
		runUntil(() -> last("ERROR") != null);
	}

	@Test
	public void requestLoadSavesTheFileInUseFirst() throws Exception {
		AudioCacheService service = start().get();
		// empty.dat is saved while the cache has no items, so a later load of it clears the cache.
		command(service, "SAVE_CACHE", "FILENAME", "empty.dat");
		runUntil(() -> last("SAVED") != null);
		command(service, "SET_ITEM", "FROM_URI", base + "/a", "TITLE", "Song A");
		// songs.dat is saved holding a, then becomes the file in use. runUntil starts the queued
		// save before the load, because started services are taken in order.
		command(service, "SAVE_CACHE", "FILENAME", "songs.dat");
		service.requestLoad("songs.dat");
		runUntil(() -> last("LOADED") != null);
		command(service, "SET_ITEM", "FROM_URI", base + "/b", "TITLE", "Song B");

		// Switching to empty.dat must first save songs.dat with b added. Finding b after loading
		// songs.dat again shows that save happened, and a's title survives the round trip.
		service.requestLoad("empty.dat");
		runUntil(() -> !service.contains(base + "/a"));
		service.requestLoad("songs.dat");
		runUntil(() -> service.contains(base + "/b"));
		assertEquals("Song A", service.getTitle(base + "/a"));
	}

	@Test
	public void destroyUnregistersAndSavesTheFileInUse() throws Exception {
		AudioCacheService service = start().get();
		int registered = shadowOf(app).getRegisteredReceivers().size();
		command(service, "SAVE_CACHE", "FILENAME", "songs.dat");
		service.requestLoad("songs.dat");
		runUntil(() -> last("LOADED") != null);
		command(service, "SET_ITEM", "FROM_URI", base + "/a", "TITLE", "Song A");
		// onDestroy must drop the three receivers and queue a save of songs.dat, which now holds
		// a.
		service.onDestroy();
		assertEquals(registered - 3, shadowOf(app).getRegisteredReceivers().size());

		// The test waits until the queued save has run before a fresh service loads songs.dat.
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		AudioCacheService loading = start().get();
		loading.requestLoad("songs.dat");
		runUntil(() -> loading.contains(base + "/a"));
	}
}
