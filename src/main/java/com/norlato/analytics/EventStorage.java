/*
 * Keeps the queue of analytics events as one JSON array in a single file under the app's files
 * directory. saveEvents serializes each event with Gson and overwrites the file; loadEvents reads
 * the whole file and rebuilds an AnalyticsEvent from each array element. Both methods are
 * synchronized on the instance, so a load and a save through the same object never overlap.
 * Failures are logged rather than thrown, and a load that cannot read or parse the file returns an
 * empty list.
 */
package com.norlato.analytics;

import android.text.TextUtils;

import com.norlato.api.domain.AnalyticsEvent;
import com.norlato.api.a.DateDeserializer;
import com.norlato.api.a.DateSerializer;
import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class EventStorage {
	/**
	 * Evaluated on first use of this class, so NorlaToApplication must already have an instance by
	 * then.
	 */
	private static final String analyticsDir = NorlaToApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "analytics";
	private static final String eventsFile = analyticsDir + File.separator + "events";

	public EventStorage() {
		File folder = new File(analyticsDir);
		if (!folder.exists()) {
			folder.mkdir();
		}
	}

	public synchronized List<AnalyticsEvent> loadEvents() {
		Logger.debug("NorlaToAnalyticsStorage", "Loading events...");
		List<AnalyticsEvent> events = new ArrayList<>();
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			// On first run the file does not exist; the exception lands in the catch below and an
			// empty list is returned.
			reader = new BufferedReader(new FileReader(eventsFile));
			char[] temp = new char[1024];
			int read;
			while ((read = reader.read(temp)) != -1) {
				// Only the count actually read is appended, so a last partial chunk of, say, 300
				// chars adds exactly 300.
				builder.append(String.valueOf(temp, 0, read));
			}
		} catch (Exception e) {
			Logger.debug("NorlaToAnalyticsStorage", "Unable to load events", e);
			return events;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
		}

		String json = builder.toString();
		if (TextUtils.isEmpty(json)) {
			Logger.debug("NorlaToAnalyticsStorage", "Unable to load events: no events");
			return events;
		}
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
		Gson gson = gsonBuilder.create();
		JsonParser jsonParser = new JsonParser();

		try {
			JsonElement rootElement = jsonParser.parse(json);
			// A root that is not an array, such as an object, is ignored and yields an empty list.
			if (rootElement.isJsonArray()) {
				JsonArray jsonArray = rootElement.getAsJsonArray();
				for (JsonElement element : jsonArray) {
					// Each element is parsed on its own, so one bad event is skipped while the
					// rest still load.
					try {
						AnalyticsEvent stat = gson.fromJson(element, AnalyticsEvent.class);
						events.add(stat);
					} catch (Exception e) {
						Logger.debug("NorlaToAnalyticsStorage", "Unable to parse event", e);
					}
				}
			}
		} catch (Exception e) {
			// Malformed text fails in parse, before any event is added, so the list is empty here.
			Logger.debug("NorlaToAnalyticsStorage", "Unable to parse events", e);
			return events;
		}
		Logger.debug("NorlaToAnalyticsStorage", "Loaded %d events", events.size());
		return events;
	}

	public synchronized void saveEvents(List<AnalyticsEvent> events) {
		// A null list returns before the file is opened, so the stored events stay as they were.
		if (events == null) {
			Logger.debug("NorlaToAnalyticsStorage", "Unable to save events: events are null");
			return;
		}
		String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer(dateFormat));
		Gson gson = gsonBuilder.create();

		JsonArray jsonArray = new JsonArray();

		for (AnalyticsEvent item : events) {
			// An event that cannot be serialized is logged and left out, so it is gone from the
			// file after this save.
			try {
				JsonElement jsonItem = gson.toJsonTree(item);
				jsonArray.add(jsonItem);
			} catch (Exception e) {
				Logger.error("NorlaToAnalyticsStorage", "Could not serialize stat: %s", e, item);
			}
		}

		BufferedWriter writer = null;
		try {
			// FileWriter truncates first, so each save replaces the stored queue; an empty list
			// writes [], which loads back as no events.
			writer = new BufferedWriter(new FileWriter(eventsFile));
			writer.write(jsonArray.toString());
		} catch (Exception e) {
			Logger.error("NorlaToAnalyticsStorage", "Unable to save events", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
