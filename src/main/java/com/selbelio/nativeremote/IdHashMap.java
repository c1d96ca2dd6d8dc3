package com.selbelio.nativeremote;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out ids for the objects that the native client holds: each put gets
 * a new id (from 1, never reused); 0 stands for null.
 */
public class IdHashMap<T> {
   
   private final Map<Long, T> items;
   private final AtomicLong lastId = new AtomicLong();

   public IdHashMap() {
      this(false);
   }

   public IdHashMap(boolean concurrent) {
      items = concurrent ? new ConcurrentHashMap<Long, T>() : new HashMap<Long, T>();
   }

   public long put(T item) {
      if (item == null) {
         return 0;
      }
      final long id = lastId.incrementAndGet();
      items.put(id, item);
      return id;
   }

   public T get(long id) {
      return items.get(id);
   }

   public void remove(long id) {
      items.remove(id);
   }
}
