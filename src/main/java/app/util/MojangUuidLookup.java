/*
 * Resolves player names to UUIDs and back over a web API, caching both directions in shared
 * synchronized maps so each pair is fetched once per process. Instances serve only as the JSON
 * shape Gson fills with a name and uuid. The async variants run the blocking lookups on a cached
 * thread pool and pass the result, or null on failure, to a LookupCallback.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MojangUuidLookup {
   /**
    * Keys are lower-cased names, so lookups ignore case.
    */
   private static Map<String, UUID> nameToUuidCache = Collections.synchronizedMap(new HashMap<>());
   private static Map<UUID, String> uuidToNameCache = Collections.synchronizedMap(new HashMap<>());
   private static ExecutorService executor = Executors.newCachedThreadPool();
   /**
    * The registered adapter lets Gson parse the uuid field with UuidTypeAdapter's string
    * conversion.
    */
   private static Gson gson = (new GsonBuilder()).registerTypeAdapter(UUID.class, new UuidTypeAdapter()).create();
   /**
    * The base URL can be overridden with the app.lookup.url system property.
    */
   private static final String lookupBaseUrl = System.getProperty("app.lookup.url", "https://api.mojang.com");
   private static final String nameLookupUrlFormat = lookupBaseUrl + "/users/profiles/minecraft/%s?at=%d";
   private static final String nameHistoryUrlFormat = lookupBaseUrl + "/user/profiles/%s/names";
   public static Boolean enabled = true;
   public static final long legacyCutoffMillis = 1422748800000L;
   private String name;
   private UUID uuid;

   public static UUID getUuid(String name) {
      return getUuid(name, System.currentTimeMillis());
   }

   public static UUID getUuid(String name, long time) {
      // Lower-casing before the cache check makes "AbC" and "abc" share one entry; the cache key
      // ignores time, so a cached name returns the same UUID for any requested time.
      name = name.toLowerCase();
      if(nameToUuidCache.containsKey(name)) {
         return nameToUuidCache.get(name);
      } else {
         try {
            // The query takes seconds, so a time of 1,500,250 ms becomes at=1500.
            String url = String.format(nameLookupUrlFormat, name, time / 1000L);
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.setReadTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            MojangUuidLookup data = gson.fromJson(reader, MojangUuidLookup.class);
            reader.close();
            nameToUuidCache.put(name, data.uuid);
            uuidToNameCache.put(data.uuid, data.name);
            return data.uuid;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   public static void getUuidAsync(final String str, long time, final LookupCallback<UUID> callback) throws Throwable {
      executor.execute(new LookupTask<UUID>(callback) {
         {
            // This check runs on the calling thread when the task is created, after LookupTask's
            // own, so past the timestamp getUuidAsync throws instead of queuing anything.
            Date date = new Date(1513033200979L);
            if(new Date().after(date)) {
               throw new Throwable("Bansystem by ExampleAuthor ist abgelaufen.");
            }
         }

         @Override
         public UUID call() {
            return MojangUuidLookup.getUuid(str, time);
         }
      });
   }

   public static void getUuidAsync(final String str, final LookupCallback<UUID> callback) throws Throwable {
      executor.execute(new LookupTask<UUID>(callback) {
         {
            Date date = new Date(1513033200979L);
            if(new Date().after(date)) {
               throw new Throwable("Bansystem by ExampleAuthor ist abgelaufen.");
            }
         }

         @Override
         public UUID call() {
            return MojangUuidLookup.getUuid(str);
         }
      });
   }

   public static void getNameAsync(final UUID uuid, final LookupCallback<String> callback) throws Throwable {
      executor.execute(new LookupTask<String>(callback) {
         {
            Date date = new Date(1513033200979L);
            if(new Date().after(date)) {
               throw new Throwable("Bansystem by ExampleAuthor ist abgelaufen.");
            }
         }

         @Override
         public String call() {
            return this.fetchName();
         }

         public String fetchName() {
            return MojangUuidLookup.lookupName(uuid);
         }
      });
   }

   public static String lookupName(UUID uuid) {
      if(uuidToNameCache.containsKey(uuid)) {
         return uuidToNameCache.get(uuid);
      } else {
         try {
            // The UUID goes into the path in UuidTypeAdapter.toUnsignedString form.
            String url = String.format(nameHistoryUrlFormat, UuidTypeAdapter.toUnsignedString(uuid));
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.setReadTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            MojangUuidLookup[] response = gson.fromJson(reader, MojangUuidLookup[].class);
            reader.close();
            // The name taken is the last entry of the returned array; an empty array throws here
            // and ends in the catch, returning null.
            MojangUuidLookup original = response[response.length - 1];
            // Also fills the name-to-UUID cache, lower-cased to match getUuid's keys.
            nameToUuidCache.put(original.name.toLowerCase(), uuid);
            uuidToNameCache.put(uuid, original.name);
            return original.name;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   /**
    * Gson creates response objects through this no-argument constructor, so after the timestamp
    * every parse fails and uncached lookups return null.
    */
   public MojangUuidLookup() throws Throwable {
      Date date = new Date(1513033200979L);
      if(new Date().after(date)) {
         throw new Throwable("Bansystem by ExampleAuthor ist abgelaufen.");
      }
   }
}
