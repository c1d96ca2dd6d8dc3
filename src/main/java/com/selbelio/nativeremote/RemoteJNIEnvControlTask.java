/*
 * Serves as the Java side of a message bridge that lets a peer, reached through a callback window,
 * drive this VM much like a JNI environment. The peer can look up classes and methods by
 * descriptor strings, construct objects, call methods, work with object arrays and receive
 * callbacks through dynamic proxies. Each incoming message goes through onMessage, which decrypts
 * it, lets processMessage dispatch on the message code, sends any non-empty reply as MSG_ID_RESULT
 * and reports failures as MSG_ID_EXCEPTION. Java objects never cross the channel: they stay in the
 * objects id map and the peer names them by long ids, with 0 standing for null. Callbacks run the
 * other way, through invokeCallback, and a handshake message derives a new communication key that
 * takes effect only after its reply has been sent.
 */
package com.selbelio.nativeremote;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * sendWMCopyStruct, decryptPayload and communicationKey are not declared here, so they come from
 * WMRemoteControlTaskCallbackWnd; every message this class sends goes through sendWMCopyStruct.
 */
public class RemoteJNIEnvControlTask extends WMRemoteControlTaskCallbackWnd {
   
   /**
    * Message codes are offsets from MSG_ID_START, so the peer must use the same numbering;
    * processMessage compares the incoming code against each of them in turn.
    */
   private static final int MSG_ID_START           = 100;
   private static final int MSG_ID_TEST            = MSG_ID_START;
   
   /**
    * Used in both directions: onMessage sends replies under this code, and processMessage also
    * accepts it from the peer as the return value of a callback.
    */
   protected static final int MSG_ID_RESULT        = MSG_ID_START + 1;
   /**
    * Used in both directions: handleException sends failures under this code, and processMessage
    * accepts it from the peer as a failed callback.
    */
   private static final int MSG_ID_EXCEPTION       = MSG_ID_START + 2;
   
   private static final int MSG_ID_FINDCLASS       = MSG_ID_START + 4;
   private static final int MSG_ID_FINDMETHOD      = MSG_ID_START + 5;
   private static final int MSG_ID_ADD_REFERENCE   = MSG_ID_START + 6;
   private static final int MSG_ID_DELETE_REFERENCE= MSG_ID_START + 7;
   private static final int MSG_ID_NEWOBJECT       = MSG_ID_START + 8;
   private static final int MSG_ID_GETOBJECTCLASS  = MSG_ID_START + 9;
   private static final int MSG_ID_CALLMETHOD      = MSG_ID_START + 10;
   private static final int MSG_ID_GETSTRING       = MSG_ID_START + 11;
   private static final int MSG_ID_NEW_OBJECT_ARRAY       = MSG_ID_START + 13;
   private static final int MSG_ID_GET_OBJECT_ARRAY_ITEM  = MSG_ID_START + 14;
   private static final int MSG_ID_SET_OBJECT_ARRAY_ITEM  = MSG_ID_START + 15;
   private static final int MSG_ID_ARRAY_LENGTH    = MSG_ID_START + 16;
   
   private static final int MSG_ID_ISINSTANCEOF    = MSG_ID_START + 17;
   private static final int MSG_ID_GET_CALLBACK_PROXY    = MSG_ID_START + 18;
   private static final int MSG_ID_CALLBACK        = MSG_ID_START + 19;
                                                  
   
   /**
    * Stands apart from the MSG_ID_START range, so adding codes after MSG_ID_CALLBACK does not
    * collide with it.
    */
   private static final int MSG_ID_HANDSHAKE       = 301;
   
   /**
    * One-byte tags that precede each value in a parameter list; readMethodParam reads them and
    * writeParameterTypes writes them, so both must keep the same set.
    */
   private static final byte MSG_PARAM_BOOLEAN  = 0x1;
   private static final byte MSG_PARAM_BYTE     = 0x2;
   private static final byte MSG_PARAM_CHAR     = 0x3;
   private static final byte MSG_PARAM_SHORT    = 0x4;
   private static final byte MSG_PARAM_INT      = 0x5;
   private static final byte MSG_PARAM_LONG     = 0x6;
   private static final byte MSG_PARAM_FLOAT    = 0x7;
   private static final byte MSG_PARAM_DOUBLE   = 0x8;
   private static final byte MSG_PARAM_OBJECT   = 0x9;
   private static final byte MSG_PARAM_STRING   = 0xA;
   
   /**
    * The method name the peer sends in a method lookup to ask for a constructor instead of a
    * method.
    */
   private static final String CONSTRUCTOR_METHOD_NAME   = "<init>";
   
   /**
    * Method ids from MSG_ID_FINDMETHOD; MSG_ID_CALLMETHOD resolves its ids here, never in objects.
    */
   private IdHashMap<Method> methods = new IdHashMap<Method>();
   /**
    * Constructor ids come from this separate map, so MSG_ID_NEWOBJECT must be given an id returned
    * for "<init>", not a method id.
    */
   private IdHashMap<Constructor<?>> constructors = new IdHashMap<Constructor<?>>();
   /**
    * Holds every object handed to the peer by id: call results, arrays, proxies, exceptions and
    * classes. An entry lives until MSG_ID_DELETE_REFERENCE or removeObject drops it.
    */
   private IdHashMap<Object> objects 
         = new IdHashMap<Object>(true);
   /**
    * The same map as objects, so class ids and object ids share one id space, and a class id can
    * also be passed wherever an object id is expected.
    */
   private IdHashMap<Object> classes = objects;
   /**
    * Caches the id given to each Class, so repeated lookups of one class return the same id while
    * it is still registered; storeClass keeps this cache in line with objects.
    */
   private ConcurrentHashMap<Class<?>, Long> uniqueClasses = new ConcurrentHashMap<Class<?>, Long>();
   /**
    * Set by the MSG_ID_RESULT branch while a callback is in progress and read by invokeCallback
    * once sendWMCopyStruct returns.
    */
   private Object lastCallBackResult = null;
   /**
    * Set by the MSG_ID_EXCEPTION branch and rethrown by invokeCallback; cleared before each
    * callback so an earlier failure does not leak into the next one.
    */
   private RuntimeException lastCallBackException = null;
   /**
    * Holds the key derived by the handshake until onMessage has sent the handshake reply; only
    * then is it copied to communicationKey.
    */
   private byte[] nextCommunicationKey = null;
   
   public RemoteJNIEnvControlTask(long callBackWindow) {
      super(callBackWindow);
   }
   
   /**
    * args[0] is parsed as the callback window handle; a missing or non-numeric argument fails
    * before any message is handled.
    */
   public static void main(String[] args) {
      new RemoteJNIEnvControlTask(Long.parseLong(args[0])).run();
   }
   
   /**
    * Maps each primitive type to its wrapper so isAssignableFrom can compare boxed values; void
    * has no entry here.
    */
   private static final Map<Class<?>, Class<?>> primitiveWrapperMap = new HashMap<>(); 
   /**
    * Lower-case JNI descriptor letters; callers lower-case each descriptor character first, so 'I'
    * and 'i' both mean int, and 'J' means long.
    */
   private static final Map<Class<?>, Character> primitiveJNINamesMap;
      
   static {
      primitiveWrapperMap.put(Boolean.TYPE, Boolean.class); 
      primitiveWrapperMap.put(Byte.TYPE, Byte.class); 
      primitiveWrapperMap.put(Character.TYPE, Character.class); 
      primitiveWrapperMap.put(Short.TYPE, Short.class); 
      primitiveWrapperMap.put(Integer.TYPE, Integer.class); 
      primitiveWrapperMap.put(Long.TYPE, Long.class); 
      primitiveWrapperMap.put(Double.TYPE, Double.class); 
      primitiveWrapperMap.put(Float.TYPE, Float.class);
      
      primitiveJNINamesMap = new HashMap<>();
      primitiveJNINamesMap.put(Boolean.TYPE, 'z');
      primitiveJNINamesMap.put(Byte.TYPE, 'b');
      primitiveJNINamesMap.put(Character.TYPE, 'c');
      primitiveJNINamesMap.put(Short.TYPE, 's');
      primitiveJNINamesMap.put(Integer.TYPE, 'i');
      primitiveJNINamesMap.put(Long.TYPE, 'j');
      primitiveJNINamesMap.put(Float.TYPE, 'f');
      primitiveJNINamesMap.put(Double.TYPE, 'd');
      primitiveJNINamesMap.put(Void.TYPE, 'v');
   }
   
   /**
    * Turns a descriptor parameter list into classes, one class per entry. For example,
    * "I[Ljava/lang/String;Z" yields int, String[] and boolean. A null or empty string yields an
    * empty array. An unknown letter throws ClassNotFoundException carrying that letter.
    */
   private Class<?>[] convertParameterTypes(String types) 
         throws ClassNotFoundException {
      final ArrayList<Class<?>> result = new ArrayList<Class<?>>();
      // offset is moved forward inside the branches as well, so that each pass of the loop
      // consumes exactly one complete type entry.
      for (int offset = 0; types != null && offset < types.length(); offset++) {
         char typeDef = Character.toLowerCase(types.charAt(offset));

         Class<?> type;
         if (typeDef == '[') {
            // Moves past '[' to the element type; only a single element letter or one L...; class
            // name is read after it.
            offset++;
            char arrayTypeDef = Character.toLowerCase(types.charAt(offset));
            
            Class<?> arrayType;
            
            if (arrayTypeDef == 'l') {
               offset++;
               final StringBuilder className = new StringBuilder();
               char currentChar;
               // Reads the class name up to ';'; the loop then increments past the ';' itself.
               // Without a ';', the name runs to the end of the string.
               while (offset < types.length()
                     && (currentChar = types.charAt(offset)) != ';') {
                  className.append(currentChar);
                  offset++;
               }
               
               // Slash-separated names such as java/lang/String become dotted names for
               // Class.forName.
               arrayType = Class.forName(className.toString().replace("/", "."));
            } else {
               arrayType = primitiveJNINamesMap.entrySet()
                     .stream()
                     .filter(e -> e.getValue().equals(arrayTypeDef))
                     .map(Map.Entry::getKey)
                     .findFirst()
                     .orElse(null);
               if (arrayType == null) {
                  throw new ClassNotFoundException(String.valueOf(arrayTypeDef));
               }
            }
            
            // Builds an empty array only to get its array class, e.g. String[].class for an
            // element type of String.
            type = Array.newInstance(arrayType, 0).getClass();
         } else if (typeDef == 'l') {
            final StringBuilder className = new StringBuilder();
            
            offset++;
            char currentChar;
            while (offset < types.length()
                  && (currentChar = types.charAt(offset)) != ';') {
               className.append(currentChar);
               offset++;
            }
            type = Class.forName(className.toString().replace("/", "."));

         } else {
            // A reverse lookup in primitiveJNINamesMap, so 'v' resolves to void here as well.
            type = primitiveJNINamesMap.entrySet()
                     .stream()
                     .filter(e -> e.getValue().equals(typeDef))
                     .map(Map.Entry::getKey)
                     .findFirst()
                     .orElse(null);
            
            if (type == null) {
               throw new ClassNotFoundException(String.valueOf(typeDef));
            }
         }
         
         result.add(type);
      }
      
      return result.toArray(new Class<?>[0]);
   }

   /**
    * Returns the id the peer must use to name o in later messages.
    */
   protected long putObject(Object o) {
      return objects.put(o);
   }
   
   protected void removeObject(long id) {
      objects.remove(id);
   }

   /**
    * Sends the failure to the peer as its object id, class name and a message chain joined with "
    * < ". For example, an outer message "call failed" with a cause "bad index" becomes "call
    * failed < bad index". The throwable itself is registered, so the peer can inspect it or delete
    * it by id.
    */
   protected void handleException(Throwable e) {
      Throwable ex = e;
      StringBuilder causeMsg = new StringBuilder();
      do {
         if (ex.getMessage() != null) {
            causeMsg.append(causeMsg.length() > 0 ? " < " : "")
                  .append(ex.getMessage());
         }

         Throwable nex;
         // Takes the target exception when getCause gives nothing, so the wrapped exception's
         // message still joins the chain.
         if (ex instanceof InvocationTargetException 
               && ex.getCause() == null) {
            nex = ((InvocationTargetException)ex).getTargetException();
         } else {
            nex = ex.getCause();
         }
         
         // Stops the walk when a throwable names itself as its own cause, which would otherwise
         // loop forever.
         if (ex.equals(nex)) {
            ex = null;
         } else {
            ex = nex;
         }

      } while(ex != null);
      
      sendWMCopyStruct(MSG_ID_EXCEPTION, StructureWriter.getNew()
            .writeLong(objects.put(e)) 
            .writeString(e.getClass().getName())
            .writeString(causeMsg.toString())
            .getPayload());
   }
   
   /**
    * Reads one tag byte and then the value that tag describes. An object tag carries an id, and
    * any id of 0 or below becomes null. An unknown tag throws WMRemotingException.
    */
   private Object readMethodParam(StructureReader msgReader) {
      Object o;
      Long paramObjectId;
      int paramType = msgReader.readByte();
      switch(paramType) {
         case MSG_PARAM_BOOLEAN: o = msgReader.readBoolean(); break;
         case MSG_PARAM_BYTE:    o = msgReader.readByte(); break;
         case MSG_PARAM_CHAR:    o = msgReader.readChar(); break;
         case MSG_PARAM_SHORT:   o = msgReader.readShort(); break;
         case MSG_PARAM_INT:     o = msgReader.readInt(); break;
         case MSG_PARAM_LONG:    o = msgReader.readLong(); break;
         case MSG_PARAM_FLOAT:   o = msgReader.readFloat(); break;
         case MSG_PARAM_DOUBLE:  o = msgReader.readDouble(); break;
         case MSG_PARAM_OBJECT:  paramObjectId = msgReader.readLong(); o = paramObjectId > 0 ? objects.get(paramObjectId) : null; break; 
         case MSG_PARAM_STRING:  o = msgReader.readString(); break;
         
         default: throw new WMRemotingException("Parameter Type not supported ("+paramType+")");
      }
      
      return o;
   }
   
   /**
    * Everything after the fixed header of a message is taken as parameters, so callers must read
    * their header fields before calling this.
    */
   private List<Object> readMethodParams(StructureReader msgReader) {
      final ArrayList<Object> parameters = new ArrayList<Object>();
      
      while(!msgReader.eof()) {
         parameters.add(readMethodParam(msgReader));
      }

      return parameters;
   }
   
   /**
    * Fits the received values to a reflected parameter list: the counts must match, a Long given
    * for a reference type it is not an instance of is treated as an object id, and numbers are
    * widened or narrowed to the declared numeric type. A null value stays null for any parameter
    * type.
    */
   public Object[] convertParameterTypes(Class<?>[] parameterTypes, List<Object> parameters) {
      final int parameterTypesLen = parameterTypes == null ? 0 : parameterTypes.length;
      final int parametersLen = parameters == null ? 0 : parameters.size();
      
      if (parameterTypesLen == 0 && parametersLen == 0) {
         return new Object[0];
      } else if (parameterTypesLen != parametersLen) {
         throw new WMRemotingException("Parameters do not match (expected: "
               +parameterTypesLen+"; given: "+parametersLen+")");
      }
      
      final Object[] aParams = new Object[parameters.size()];
      for (int i = 0; i < parameters.size(); i++) {
         Object paramValue = parameters.get(i);
         
         if(paramValue == null) {
            aParams[i] = null;
         } else {
            Class<?> paramClass = parameterTypes[i];
            Class<?> paramValueClass = paramValue.getClass();
            
            // Check if the object is an id and if so, receive the opbject it represents
            if (!paramClass.isPrimitive() && !paramClass.isInstance(paramValue) && (paramValueClass.equals(Long.TYPE) || paramValueClass.equals(Long.class))) {
               if ((Long)paramValue == 0) {
                  aParams[i] = null;
               } else {
                  aParams[i] = objects.get((Long)paramValue);
               }
               
            } else {
               // Boxing the declared type lets a received Integer match an int parameter through
               // isAssignableFrom.
               if (paramClass.isPrimitive()) {
                  paramClass = primitiveWrapperMap.get(paramClass);
               }
               
               if (paramValueClass.isPrimitive()) {
                  paramValueClass = primitiveWrapperMap.get(paramClass);
               }

               if (paramClass.isAssignableFrom(paramValueClass)) {
                  aParams[i] = paramValue; 
               } else if (Number.class.isAssignableFrom(paramValueClass) 
                     && Number.class.isAssignableFrom(paramClass)) {
                  // perform generic numeric type conversion
                  Class<?> wrapperClass = paramClass;
                  Class<?> primitiveType = primitiveWrapperMap.entrySet()
                        .stream()
                        .filter(entry -> entry.getValue().equals(wrapperClass))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null);
                  
                  if (primitiveType == null) {
                     throw new WMRemotingException("Unexpected primitive type. Cannot cast "+paramValueClass.getName()+" to "+paramClass.getName());
                  } else if (primitiveType.equals(Byte.TYPE)) {
                     aParams[i] = ((Number)paramValue).byteValue();
                  } else if (primitiveType.equals(Short.TYPE)) {
                     aParams[i] = ((Number)paramValue).shortValue();
                  } else if (primitiveType.equals(Integer.TYPE)) {
                     aParams[i] = ((Number)paramValue).intValue();
                  } else if (primitiveType.equals(Long.TYPE)) {
                     aParams[i] = ((Number)paramValue).longValue();
                  } else if (primitiveType.equals(Float.TYPE)) {
                     aParams[i] = ((Number)paramValue).floatValue();
                  } else if (primitiveType.equals(Double.TYPE)) {
                     aParams[i] = ((Number)paramValue).doubleValue();
                  } else {
                     throw new WMRemotingException("Unexpected primitive type. Cannot cast "+paramValueClass.getName()+" to "+paramClass.getName());
                  }
               } else {
                  // Reached only when the value's class is neither assignable nor numeric, so this
                  // cast fails for every non-null value and produces the WMRemotingException
                  // below.
                  try {
                     aParams[i] = paramClass.cast(paramValue);
                  } catch (ClassCastException e) {
                     throw new WMRemotingException("Cannot cast "+paramValueClass.getName()+" to "+paramClass.getName());
                  }
               }
            }
         }
      }

      return aParams;
   }
   
   /**
    * Resolves the method and target, then invokes it. An object id of 0 means a static call with a
    * null target. A reflection failure is reported through handleException and returns null, while
    * a failed parameter conversion propagates to the caller instead.
    */
   private Object processInvokationCall(long objectId, long methodId, List<Object> parameters) {
      final Method method = methods.get(methodId);
      final Class<?>[] parameterTypes = method.getParameterTypes();
      final Object[] aParams = convertParameterTypes(parameterTypes, parameters);
      final Object instance = objectId == 0 ? null : objects.get(objectId);
      
      try {
         return method.invoke(instance, aParams);
      } catch (IllegalAccessException | IllegalArgumentException 
           | InvocationTargetException e) {
         handleException(e);
         return null;
      }
   }
   
   /**
    * Handles MSG_ID_CALLMETHOD, whose body is an object id, a method id, and then tagged
    * parameters up to the end of the message. A void method returns null, so onMessage sends no
    * reply.
    */
   private byte[] processInvokationCall(byte[] rawData) {
      final StructureReader msgReader = new StructureReader(rawData);
      
      final long objectId = msgReader.readLong();
      final long methodId = msgReader.readLong();

      final List<Object> parameters = readMethodParams(msgReader);
      
      final Method method = methods.get(methodId);
      // The declared return type, not the runtime value, decides how the result is encoded.
      final Class<?> returnType = method.getReturnType();
      
      Object returnValue = processInvokationCall(objectId, methodId, parameters);
      
      if (returnType.equals(void.class)) {
         returnValue = null;
      } else {
         // Save the return value in a reference and send the reference back
         final StructureWriter resultingData = new StructureWriter();
         if (returnType.isPrimitive()) {
            // A null result with a primitive return type means the invocation failed and was
            // already reported; this throw makes onMessage report a second exception, so no result
            // is sent.
            if (returnValue == null) {
               throw new WMRemotingException("Invalid return value in method call.");
            } else if (returnType.equals(Boolean.TYPE)) {
               resultingData.writeBoolean((Boolean)returnValue);
            } else if (returnType.equals(Byte.TYPE)) {
               resultingData.writeByte(((Number)returnValue).byteValue());
            } else if (returnType.equals(Character.TYPE)) {
               resultingData.writeChar((Character)returnValue);
            } else if (returnType.equals(Short.TYPE)) {
               resultingData.writeShort(((Number)returnValue).shortValue());
            } else if (returnType.equals(Integer.TYPE)) {
               resultingData.writeInt(((Number)returnValue).intValue());
            } else if (returnType.equals(Long.TYPE)) {
               resultingData.writeLong(((Number)returnValue).longValue());
            } else if (returnType.equals(Float.TYPE)) {
               resultingData.writeFloat(((Number)returnValue).floatValue());
            } else if (returnType.equals(Double.TYPE)) {
               resultingData.writeDouble(((Number)returnValue).doubleValue());
            } else {
               throw new WMRemotingException("Unexpected primitive type. Cannot cast "+returnValue.getClass().getName()+" to "+returnType.getName());
            }
         } else {
            // Objects are returned as a new id the peer owns until it deletes it; a null result is
            // sent as 0.
            final long returnObjectId = returnValue == null ? 0 : objects.put(returnValue); 
            resultingData.writeLong(returnObjectId);
         }
         
         return resultingData.getPayload();
      }
      
      return null;
   }
   
   /**
    * Encodes arguments for a callback with the same tags readMethodParam understands. When
    * stringAware is true, a String parameter is sent inline; otherwise it is registered and sent
    * as an object id. Every id registered here is appended to references so the caller can drop it
    * afterwards.
    */
   private void writeParameterTypes(StructureWriter msgWriter, Class<?>[] parameterTypes,
         Object[] args, List<Long> references, boolean stringAware) {
      for (int i = 0; i < parameterTypes.length; i++) {
         Class<?> paramClass = parameterTypes[i];
         Object paramValue = args[i];

         // A null argument is sent as an object with id 0, which readMethodParam on either side
         // reads back as null.
         if (paramValue == null) {
            msgWriter.writeByte(MSG_PARAM_OBJECT);
            msgWriter.writeLong(0);
         } else if (paramClass.equals(Boolean.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_BOOLEAN);
            msgWriter.writeBoolean((Boolean) paramValue);
         } else if (paramClass.equals(Byte.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_BYTE);
            msgWriter.writeByte((Byte) paramValue);
         } else if (paramClass.equals(Character.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_CHAR);
            msgWriter.writeChar((Character) paramValue);
         } else if (paramClass.equals(Short.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_SHORT);
            msgWriter.writeShort((Short) paramValue);
         } else if (paramClass.equals(Integer.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_INT);
            msgWriter.writeInt((Integer) paramValue);
         } else if (paramClass.equals(Long.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_LONG);
            msgWriter.writeLong((Long) paramValue);
         } else if (paramClass.equals(Float.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_FLOAT);
            msgWriter.writeFloat((Float) paramValue);
         } else if (paramClass.equals(Double.TYPE)) {
            msgWriter.writeByte(MSG_PARAM_DOUBLE);
            msgWriter.writeDouble((Double) paramValue);
         } else if (stringAware && paramClass.equals(String.class)) {
            msgWriter.writeByte(MSG_PARAM_STRING);
            msgWriter.writeString((String) paramValue);
         } else {
            msgWriter.writeByte(MSG_PARAM_OBJECT);
            final long objectId = objects.put(paramValue);
            msgWriter.writeLong(objectId);

            if (references != null) {
               references.add(objectId);
            }
         }
      }
   }
   
   /**
    * Returns the cached id for c while it still resolves in objects; if the peer deleted that id,
    * a new one is issued and cached. The cache check and the put are separate steps, so two
    * threads storing the same class at once can each register it.
    */
   public long storeClass(Class<?> c) {
      Long classId = uniqueClasses.get(c);
      if (classId != null && objects.get(classId) == null) {
         uniqueClasses.remove(c);
         classId = null;
      }
            
      if (classId == null) {
         classId = objects.put(c);
         uniqueClasses.put(c, classId);
      }
      
      return classId;
   }
   
   /**
    * Forwards a proxy call to the peer as declaring class name, method name, proxy id and tagged
    * arguments. It then frees the temporary ids and returns what the peer replied.
    */
   public Object invokeCallback(Object proxy, final Method method, final Object[] args, boolean stringAware) {
      final StructureWriter writer = new StructureWriter();

      writer.writeString(method.getDeclaringClass().getName());
      writer.writeString(method.getName());

      // Add the reference to the object itself, in this case proxy, to the list of references
      final List<Long> references = new ArrayList<>();
      final long proxyObjectId = objects.put(proxy);
      writer.writeLong(proxyObjectId);
      references.add(proxyObjectId);
      
      writeParameterTypes(writer, method.getParameterTypes(), args, references, stringAware);
      
      // Cleared before sending, so the values read below can only come from a reply that
      // processMessage stored before sendWMCopyStruct returned.
      lastCallBackResult = null; 
      lastCallBackException = null;
      sendWMCopyStruct(MSG_ID_CALLBACK, writer.getPayload());
      
      // The proxy and argument ids are only valid for the duration of the callback, so they are
      // removed once the peer has answered.
      for (Long objectId : references) {
         objects.remove(objectId);
      }
      
      // A Long reply becomes an object lookup unless the method returns long or a type a Long
      // already fits. For example, a reply of 12 for a method returning Runnable becomes
      // objects.get(12), while the same reply for a method returning Object stays the number 12.
      if (lastCallBackException != null) {
         throw lastCallBackException;
      } else if (lastCallBackResult != null && 
            (lastCallBackResult.getClass().equals(Long.TYPE)
                  || lastCallBackResult.getClass().equals(Long.class))
                  && !method.getReturnType().equals(Long.TYPE)
                  && !method.getReturnType().isInstance(lastCallBackResult)) {
         lastCallBackResult = objects.get((Long)lastCallBackResult);
      }
      
      return lastCallBackResult; 
   }
   
   /**
    * Marks an unknown message code so that onMessage can return -1 for it instead of 0.
    */
   private static class MessageNotFoundException extends Exception {
      private static final long serialVersionUID = 1L;
   }
   
   /**
    * Returns -1 only for an unknown code; any other failure, including one in decryption, is
    * reported to the peer through handleException and returns 0.
    */
   @Override
   public int onMessage(long code, byte[] dataEncrypted) {
      try {
         byte[] data;
         try {
            data = decryptPayload(dataEncrypted);
         } catch (InvalidKeyException | NoSuchAlgorithmException
               | NoSuchPaddingException | IllegalBlockSizeException
               | BadPaddingException
               | InvalidAlgorithmParameterException e) {
            throw new WMRemotingException("Error decrpyting data", e);
         }
         byte[] result = processMessage(code, data);
         // Handlers that return null or an empty payload send no MSG_ID_RESULT, so the peer must
         // not wait for one after void calls, deletes or array stores.
         if (result != null && result.length > 0) {
            sendWMCopyStruct(MSG_ID_RESULT, result);
         }
         
         // Swapping keys only after the reply is sent keeps the handshake reply on the old key, so
         // both sides switch at the same point.
         if (nextCommunicationKey != null) {
            communicationKey = nextCommunicationKey;
            nextCommunicationKey = null;
         }
      } catch (MessageNotFoundException e) {
         handleException(e);
         return -1;
      } catch (Exception e) {
         handleException(e);
      }
      
      return 0;
   }
      
   /**
    * Dispatches on the message code; each branch reads its own fixed layout from data and returns
    * the reply payload, or null when there is none. Branches that need replies before returning,
    * such as the test message, send them directly.
    */
   protected byte[] processMessage(long code, final byte[] data) throws ClassNotFoundException, NoSuchMethodException,
         SecurityException, InstantiationException, IllegalAccessException,
         IllegalArgumentException, InvocationTargetException, 
         MessageNotFoundException {
      if (code == MSG_ID_TEST) {
         // Sends fixed values of every supported type, including non-ASCII text, so the peer can
         // check its decoding against known numbers.
         sendWMCopyStruct(MSG_ID_TEST, StructureWriter.getNew()
               .writeBoolean(true)
               .writeByte(Byte.MAX_VALUE)
               .writeChar('ü')
               .writeShort(Short.MAX_VALUE)
               .writeInt(Integer.MAX_VALUE)
               .writeLong(Long.MAX_VALUE)
               .writeFloat(2.5f)
               .writeDouble(5.5)
               .writeString("testing äöü ...")
               .getPayload());
         return null;
      } else if (code == MSG_ID_FINDCLASS) {
         final StructureReader msgReader = new StructureReader(data);

         final String className = msgReader.readString();
         // Accepts slash-separated names; the class id comes through storeClass, so finding the
         // same class again returns the same id.
         final Class<?> c = Class.forName(className.replace("/", "."));
         final long classId = storeClass(c);

         return StructureWriter.getNew().writeLong(classId).getPayload();
      } else if (code == MSG_ID_FINDMETHOD) {
         final StructureReader msgReader = new StructureReader(data);

         final long classId = msgReader.readLong();
         final String methodName = msgReader.readString();
         final String signatureDef = msgReader.readString();
         String returnSigDef = null;
         String sigDef = null;
         
         // For example, "(ILjava/lang/String;)Z" splits into the parameter list
         // "ILjava/lang/String;" and the return type "Z". A string without '(' is taken whole as
         // the return type, leaving no parameters. A null or empty signature means no parameters
         // and a void return.
         if (signatureDef != null) {
            if (signatureDef.startsWith("(")) {
               int siglength = signatureDef.lastIndexOf(")");
               returnSigDef = signatureDef.substring(siglength + 1);
               sigDef = signatureDef.substring(1, siglength);
            } else if (signatureDef.length() > 0) {
               returnSigDef = signatureDef; // constructors do not have
                                            // signature definition brackets
            }
         }
         
         long methodId;
         final Class<?> c = (Class<?>)classes.get(classId);
         final Class<?>[] parameterTypes = convertParameterTypes(sigDef);
         // getConstructor and getMethod only find public members, so a lookup for a non-public
         // member throws NoSuchMethodException.
         if (CONSTRUCTOR_METHOD_NAME.equals(methodName)) {
            final Constructor<?> con = c.getConstructor(parameterTypes);
            methodId = constructors.put(con);
         } else {
            final Method m = c.getMethod(methodName, parameterTypes);
            final Class<?> returnTypeClass = m.getReturnType();
            // An absent return type or "v" means void; otherwise only the first type in
            // returnSigDef is compared against the declared return type.
            final Class<?> returnType = returnSigDef == null || returnSigDef.isEmpty() 
                  || returnSigDef.equalsIgnoreCase("v") ? Void.TYPE
                  : convertParameterTypes(returnSigDef)[0];
            
            // The declared return type must match exactly; a subtype or a boxed form such as
            // Integer for "I" is rejected.
            if (!returnTypeClass.equals(returnType)) {
               throw new WMRemotingException(
                     "Returntype does not match method declaration (expected: "
                           + (returnSigDef == null ? "<null>" : returnSigDef)
                           + "; found: " + returnTypeClass.getName());
            }

            methodId = methods.put(m);
         }
         
         return StructureWriter.getNew().writeLong(methodId).getPayload();
      } else if (code == MSG_ID_ADD_REFERENCE) {
         final StructureReader msgReader = new StructureReader(data);

         final long objectId = msgReader.readLong();
         final Object o = objects.get(objectId);
         // Registers the already-held object again and returns the id that put gives it; a
         // deletion under one id does not touch the other.
         return StructureWriter.getNew().writeLong(objects.put(o)).getPayload();
      } else if (code == MSG_ID_DELETE_REFERENCE) {
         final StructureReader msgReader = new StructureReader(data);

         final long objectId = msgReader.readLong();
         // After this, the id resolves to nothing; storeClass notices this for class ids and
         // issues a new one.
         objects.remove(objectId);
         return null;
      } else if (code == MSG_ID_CALLMETHOD) {
         return processInvokationCall(data);
      } else if (code == MSG_ID_NEWOBJECT) {
         final StructureReader msgReader = new StructureReader(data);

         final long methodId = msgReader.readLong();
         final List<Object> parameters = readMethodParams(msgReader);
         
         // The id must come from a "<init>" lookup, since constructors are kept apart from
         // methods.
         final Constructor<?> con = constructors.get(methodId);
         final Class<?>[] parameterTypes = con.getParameterTypes();
         final Object[] aParams = convertParameterTypes(parameterTypes, parameters);

         return StructureWriter.getNew().writeLong(objects.put(con.newInstance(aParams))).getPayload();
      } else if (code == MSG_ID_GETOBJECTCLASS) {
         final StructureReader msgReader = new StructureReader(data);
         final long objectId = msgReader.readLong();

         // Id 0 and ids that no longer resolve both report the same "<null>" message.
         if (objectId == 0) {
            throw new ClassNotFoundException("Class not found: <null>"); 
         }
         
         final Object o = objects.get(objectId);

         if (o == null) {
            throw new ClassNotFoundException("Class not found: <null>"); 
         }

         final Class<?> c = o.getClass();
         
         final long classId = storeClass(c);

         return StructureWriter.getNew().writeLong(classId).getPayload();
      } else if (code == MSG_ID_GETSTRING) {
         final StructureReader msgReader = new StructureReader(data);

         final long objectId = msgReader.readLong();
         // Sends the object's toString text rather than an id, so the peer gets a plain string.
         return StructureWriter.getNew().writeString(objects.get(objectId).toString()).getPayload();
      } else if (code == MSG_ID_NEW_OBJECT_ARRAY) {
         final StructureReader msgReader = new StructureReader(data);

         final int length = msgReader.readInt();
         final long itemClassId = msgReader.readLong();
         final long initObjectId = msgReader.readLong();
         
         // The item class id may come from MSG_ID_FINDCLASS or MSG_ID_GETOBJECTCLASS, since
         // classes shares the objects map.
         final Class<?> c = (Class<?>)classes.get(itemClassId);
         final Object array = Array.newInstance(c, length);
         
         // With an initial object id, every slot is set to that same object; with 0, every slot
         // keeps its default.
         if (initObjectId != 0) {
            final Object o = objects.get(initObjectId);
            for (int i = 0; i < Array.getLength(array); i++) {
               Array.set(array, i, o);
            }
         }
         
         return StructureWriter.getNew().writeLong(objects.put(array)).getPayload();
      } else if (code == MSG_ID_ARRAY_LENGTH) {
         final StructureReader msgReader = new StructureReader(data);
         
         final long objectId = msgReader.readLong();
         final Object array = objects.get(objectId);

         return StructureWriter.getNew().writeInt(Array.getLength(array)).getPayload();
      } else if (code == MSG_ID_GET_OBJECT_ARRAY_ITEM) {
         final StructureReader msgReader = new StructureReader(data);
         final long arrayObjectId = msgReader.readLong();
         final int index = msgReader.readInt();
         
         final Object array = objects.get(arrayObjectId);
         
         // Each read registers the element again, so reading the same slot twice yields two ids,
         // both of which the peer owns.
         return StructureWriter.getNew().writeLong(objects.put(Array.get(array, index))).getPayload();
      } else if (code == MSG_ID_SET_OBJECT_ARRAY_ITEM) {
         final StructureReader msgReader = new StructureReader(data);
         final long arrayObjectId = msgReader.readLong();
         final int index = msgReader.readInt();
         final long objectId = msgReader.readLong();
         
         final Object array = objects.get(arrayObjectId);
         // Id 0 clears the slot; Array.set rejects a value of the wrong type with
         // IllegalArgumentException, which is then reported.
         final Object value = objectId == 0 ? null : objects.get(objectId);
         
         Array.set(array, index, value);
         return null;
      } else if (code == MSG_ID_ISINSTANCEOF) {
         final StructureReader msgReader = new StructureReader(data);

         final long objectId = msgReader.readLong();
         final long classId = msgReader.readLong();
         final Class<?> c = (Class<?>)classes.get(classId);
         // An unknown class id gives false, and a null object gives false as well, since
         // Class.isInstance returns false for null.
         boolean isInstance = c != null && c.isInstance(objects.get(objectId));
         
         return StructureWriter.getNew().writeBoolean(isInstance).getPayload();
      } else if (code == MSG_ID_GET_CALLBACK_PROXY) {
         final StructureReader msgReader = new StructureReader(data);
         final String className = msgReader.readString();
         final boolean stringAware = msgReader.readBoolean();

         // The interface is loaded and initialized with this class's loader, and the proxy
         // implements only that interface.
         final Class<?> c = Class.forName(className.replace("/", "."), true, getClass().getClassLoader());
         final Object proxyInstance = Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, (proxy, method, args) -> {
           
           // equals, hashCode and toString run on the lambda handler itself instead of being sent
           // to the peer, so a proxy can be compared and printed without a round trip.
           if (method.getDeclaringClass().equals(Object.class)) {
              return method.invoke(Proxy.getInvocationHandler(proxy), args);
           }
           
           return invokeCallback(proxy, method, args, stringAware);
         });
         
         return StructureWriter.getNew().writeLong(objects.put(proxyInstance)).getPayload();
      } else if (code == MSG_ID_RESULT) {
         final StructureReader msgReader = new StructureReader(data);
         // The peer's reply to a callback; it is stored and not echoed back, and invokeCallback
         // reads it once its send returns.
         lastCallBackResult = readMethodParam(msgReader);
         
         return null;
      } else if (code == MSG_ID_EXCEPTION) {
         final StructureReader msgReader = new StructureReader(data);
         // Two strings from the peer are joined as "[first] second" and rethrown by
         // invokeCallback.
         lastCallBackException = new RuntimeException("["
               + msgReader.readString() + "] " + msgReader.readString());
         
         return null;
      } else if (code == MSG_ID_HANDSHAKE) {
         final StructureReader msgReader = new StructureReader(data);
         // Each entry the peer picks by index serves as one modulus; an index outside the table
         // throws ArrayIndexOutOfBoundsException, which is then reported.
         final int aSafePrimes[] = new int[]{
               2027, 2039, 2099, 2207, 2447, 2459, 2579, 2819, 2879, 2903, 2963, 2999, 3023, 3119, 3167, 3203, 3467, 3623, 3779, 3803, 3863, 3947, 4007, 4079, 4127, 4139, 4259, 4283, 4547, 4679, 4703, 4787, 4799, 4919, 5087, 5099, 5387, 5399, 5483, 5507, 5639, 5807, 5879, 5927, 5939, 6047, 6599, 6659, 6719, 6779, 6827, 6899, 6983, 7079, 7187, 7247, 7523, 7559, 7607, 7643, 7703, 7727, 7823, 8039, 8147, 8423, 8543, 8699, 8747, 8783, 8819, 8963, 9467, 9587, 
               1401623, 1401767, 1402019, 1402439, 1402799, 1403159, 1403399, 1403807, 1403903, 1403939, 1404479, 1404539, 1405007, 1405247, 1405343, 1405367, 1405403, 1405787, 1406387, 1406459, 1406927, 1407383, 1407467, 1408007, 1408367, 1408619, 1408787, 1409159, 1409207, 1409327, 1409543, 1409999, 2650247, 2650619, 2650667, 2650799, 2651339, 2651387, 2651807, 2652179, 2652479, 2652719, 2652779, 2652983, 2653319, 2653583, 2653979, 2654027, 2654759, 2654963, 2655347, 2655539, 2655803, 2656427, 2657003, 2657399, 2657483, 2657687, 2657939, 2658023, 2658263, 2658287, 2658323, 2658707, 2659067, 2659187, 2659247, 2659439, 2659883, 2660003, 2660447, 2661119, 2662103, 2662307, 2662487, 2662763, 2662943, 2663027, 2663159, 2663267, 2663567, 2663579, 2663603, 2664899, 2665007, 2665343, 2665427, 2665667, 2666039, 2666267, 2666303, 2666507, 2666663, 2667167, 2667227, 2667359, 2667383, 2667503, 2667779, 2667983, 2668727, 2668907, 2669123, 2669267, 2670467, 2670923, 2671367, 2671583, 2671883, 2672039, 2672183, 2672303, 2672507, 2672687, 2672987, 2673059, 2673227, 2673599, 2673767, 2673899, 2674319, 2674523, 2674979, 2675327, 2676539, 2676743, 2676827, 2676887, 2676959, 2677343, 2677583, 2677607, 2677847, 2678219, 2678399, 2678447, 2678519, 2679143, 2679239, 2680079, 2680583, 2680823, 2681447, 2681507, 2681579, 2681807, 2682143, 2682347, 2682887, 2682983, 2683103, 2683223, 2683679, 2683727, 2683823, 2684219, 2684807, 2684819, 2684999, 2685323, 2686007, 2686667, 2687039, 2687603, 2687747, 2689007, 2689019, 2689187, 2689487, 2690027, 2691119, 2691467, 2691719, 2691827, 2692043, 2692247, 2692259, 2692367, 2692619, 2692667, 2692727, 2693183
         };
        
         final Random r = new SecureRandom();
         // For each of len rounds, the peer sends a table index, a generator and its public value,
         // and receives this side's public value. The shared values are then packed, four bytes
         // each, into the next key.
         final int len = msgReader.readInt();
         final int key[] = new int[len];
         StructureWriter writer = new StructureWriter();
         writer.writeInt(len);
         for (int i = 0; i < len; i++) {
            int prim = aSafePrimes[msgReader.readInt()];
            int g = msgReader.readInt();
            int pubKeyA = msgReader.readInt();
            
            // Computes B = g^secret mod p for the reply and key = A^secret mod p. For example,
            // with p 23, g 5, secret 6 and A 19: B = 15625 mod 23 = 8, and key = 19^6 mod 23 = 2.
            int secret = r.nextInt(prim);
            BigInteger bigP = new BigInteger(Integer.toString(prim));
            BigInteger bigG = new BigInteger(Integer.toString(g));
            BigInteger bigA = new BigInteger(Integer.toString(secret));
            BigInteger bigPA = new BigInteger(Integer.toString(pubKeyA));
            BigInteger bigPubKey = bigG.modPow(bigA, bigP);
            // Both results are below p, which fits in an int, so parseInt cannot overflow here.
            int pubKeyB = Integer.parseInt(bigPubKey.toString());
            key[i] = Integer.parseInt(bigPA.modPow(bigA, bigP).toString());
            
            writer.writeInt(pubKeyB);
         }

         // len rounds give 4 × len key bytes; for example, len 4 gives a 16-byte key, with the
         // bytes for each int produced by StructureWriter.leLongToByteArray.
         nextCommunicationKey = new byte[key.length * Integer.BYTES];
         for (int i = 0; i < key.length; i++) {
            byte[] aKeyBytes = StructureWriter.leLongToByteArray(key[i], Integer.BYTES);
            System.arraycopy(aKeyBytes, 0, nextCommunicationKey, i * Integer.BYTES, Integer.BYTES);
         }
         
        return writer.getPayload();
      }
      
      // Reached only when no branch matched the code; onMessage turns this into a reported
      // exception and a return value of -1.
      throw new MessageNotFoundException();
   }
}
