/*
 * Drives the remote task end to end through a NativeClient that each test creates afresh, together
 * with a freshly started task. Helpers chain the usual requests: a class id from 104, a method id
 * from 105 given class id, name and JNI signature, an object from 108 given a constructor id and
 * tagged arguments, and an object's string from 111. Results are read from the 101 message of a
 * reply and failures from its 102 message. Call arguments are written as a tag byte followed by
 * the value. The last two tests check the payload encoding and IdHashMap without the task.
 */
package com.selbelio.nativeremote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteJNIEnvControlTaskTest {
   
   /**
    * Tag bytes written before each argument value in calls 108 and 110, and before the value a
    * callback handler sends back.
    */
   private static final byte INT = 5;
   private static final byte LONG = 6;
   private static final byte OBJECT = 9;
   private static final byte STRING = 10;
   
   private NativeClient client;

   /**
    * Runs before each test, so no key or callback handler carries over from an earlier test.
    */
   @BeforeEach
   void start() throws InterruptedException {
      client = new NativeClient();
   }

   /**
    * Goes through the client's send, so once exchangeKey has run these payloads are encrypted as
    * well.
    */
   private NativeClient.Reply send(int code, StructureWriter payload) {
      return client.send(code, payload.getPayload());
   }

   /**
    * Reads the id as a long from the 101 message. When the task answered only with 102, Reply.get
    * throws IllegalStateException, which fails the test with the reply described.
    */
   private long id(int code, StructureWriter payload) {
      return send(code, payload).get(NativeClient.RESULT).readLong();
   }

   /** The class name and the message of the first 102 in the reply. */
   private static String failure(NativeClient.Reply reply) {
      // The long ahead of the two strings is skipped, because only the class name and the message
      // are compared.
      final StructureReader reader = reply.get(NativeClient.EXCEPTION);
      reader.readLong();
      return reader.readString() + ": " + reader.readString();
   }

   private long findClass(String name) {
      return id(104, StructureWriter.getNew().writeString(name));
   }

   private long findMethod(long classId, String name, String signature) {
      return id(105, StructureWriter.getNew().writeLong(classId).writeString(name).writeString(signature));
   }

   private long newStringBuilder(String text) {
      final long classId = findClass("java/lang/StringBuilder");
      final long constructorId = findMethod(classId, "<init>", "(Ljava/lang/String;)V");
      // Resolves class and constructor on every call, then builds the object with one
      // STRING-tagged argument.
      return id(108, StructureWriter.getNew().writeLong(constructorId).writeByte(STRING).writeString(text));
   }

   private String string(long objectId) {
      return send(111, StructureWriter.getNew().writeLong(objectId)).get(NativeClient.RESULT).readString();
   }

   @Test
   void startsAndAnswersTheConnectionTest() {
      assertNotNull(client.getTaskWindow());
      // The empty payload goes out before any key exchange, so it is unencrypted. The 100 message
      // holds one value of each type, in the writer's order.
      final NativeClient.Reply reply = client.send(100, new byte[0]);
      assertEquals(0, reply.result);
      final StructureReader test = reply.get(100);
      assertTrue(test.readBoolean());
      assertEquals(Byte.MAX_VALUE, test.readByte());
      assertEquals('ü', test.readChar());
      assertEquals(Short.MAX_VALUE, test.readShort());
      assertEquals(Integer.MAX_VALUE, test.readInt());
      assertEquals(Long.MAX_VALUE, test.readLong());
      assertEquals(2.5f, test.readFloat());
      assertEquals(5.5, test.readDouble());
      assertEquals("testing äöü ...", test.readString());
      // eof makes sure nothing is left after the string, so an extra or wrongly sized field would
      // fail here.
      assertTrue(test.eof());
   }

   @Test
   void encryptsEverythingAfterTheKeyExchange() {
      // exchangeKey offers four primes, and the task's 101 answer starts with the count 4. After
      // that, findClass through the encrypting path still works.
      assertEquals(4, client.exchangeKey().get(NativeClient.RESULT).readInt());
      assertTrue(findClass("java/lang/String") > 0);
      
      // sendRaw skips encryption, so the task receives plain bytes and answers with one 102
      // message and no 101.
      final NativeClient.Reply plain = client.sendRaw(104, 
            StructureWriter.getNew().writeString("java/lang/String").getPayload());
      assertEquals(1, plain.messages.size());
      assertTrue(failure(plain).contains("Error decrpyting data"), plain.describe());
   }

   @Test
   void findsClassesAndFailsOnUnknownOnes() {
      assertTrue(findClass("java/lang/StringBuilder") > 0);
      // An unknown class gives no id; the 102 names the exception class first.
      final NativeClient.Reply reply = send(104, StructureWriter.getNew().writeString("java/lang/NoSuchClass"));
      assertTrue(failure(reply).startsWith("java.lang.ClassNotFoundException"), reply.describe());
   }

   @Test
   void findsMethodsAndConstructorsAndChecksTheReturnType() {
      final long classId = findClass("java/lang/StringBuilder");
      assertTrue(findMethod(classId, "<init>", "(Ljava/lang/String;)V") > 0);
      assertTrue(findMethod(classId, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;") > 0);
      assertTrue(findMethod(classId, "charAt", "(I)C") > 0);
      
      // length returns int, so asking for ()J is refused when the method is looked up, before any
      // call.
      final NativeClient.Reply reply = send(105, StructureWriter.getNew().writeLong(classId)
            .writeString("length").writeString("()J"));
      assertTrue(failure(reply).contains("Returntype does not match"), reply.describe());
   }

   @Test
   void createsObjectsAndCallsMethods() {
      final long builderId = newStringBuilder("abc");
      final long classId = findClass("java/lang/StringBuilder");
      
      final long appendId = findMethod(classId, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
      // For an instance call the object id comes first, then the method id, then the tagged
      // arguments. The returned StringBuilder comes back as a new object id.
      final long resultId = id(110, StructureWriter.getNew().writeLong(builderId).writeLong(appendId)
            .writeByte(STRING).writeString("def"));
      assertEquals("abcdef", string(resultId));
      
      final long charAtId = findMethod(classId, "charAt", "(I)C");
      // A char result arrives as the char itself in the 101 payload, not as an id.
      assertEquals('b', send(110, StructureWriter.getNew().writeLong(builderId).writeLong(charAtId)
            .writeByte(INT).writeInt(1)).get(NativeClient.RESULT).readChar());
      
      final long maxId = findMethod(findClass("java/lang/Math"), "max", "(JJ)J");
      // With 0 where an object id would be, the static Math.max is called. The INT-tagged 3 and 7
      // are accepted for its long parameters, and the long result 7 is read like an id.
      assertEquals(7L, id(110, StructureWriter.getNew().writeLong(0).writeLong(maxId)
            .writeByte(INT).writeInt(3).writeByte(INT).writeInt(7)));
      
      final long valueOfId = findMethod(findClass("java/lang/String"), "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
      // A LONG-tagged 7 passed where valueOf takes an Object yields an object whose string is "7".
      assertEquals("7", string(id(110, StructureWriter.getNew().writeLong(0).writeLong(valueOfId)
            .writeByte(LONG).writeLong(7))));
      
      final long setLengthId = findMethod(classId, "setLength", "(I)V");
      final NativeClient.Reply voidCall = send(110, StructureWriter.getNew().writeLong(builderId)
            .writeLong(setLengthId).writeByte(INT).writeInt(2));
      // A void method sends back no message at all, so the reply's message list is empty.
      assertTrue(voidCall.messages.isEmpty(), voidCall.describe());
      assertEquals("ab", string(builderId));
      
      // Leaving out the one argument setLength needs is refused with a 102.
      final NativeClient.Reply missing = send(110, StructureWriter.getNew().writeLong(builderId)
            .writeLong(setLengthId));
      assertTrue(failure(missing).contains("Parameters do not match"), missing.describe());
   }

   @Test
   void answersClassStringAndInstanceOf() {
      final long builderId = newStringBuilder("abc");
      final long classId = findClass("java/lang/StringBuilder");
      // Asking the object for its class (109) returns the same id that findClass gave, so equal
      // classes share an id.
      assertEquals(classId, id(109, StructureWriter.getNew().writeLong(builderId)));
      assertEquals("abc", string(builderId));
      
      // Message 117 tests the object against a class: true for StringBuilder and false for String.
      assertTrue(send(117, StructureWriter.getNew().writeLong(builderId).writeLong(classId))
            .get(NativeClient.RESULT).readBoolean());
      assertFalse(send(117, StructureWriter.getNew().writeLong(builderId)
            .writeLong(findClass("java/lang/String"))).get(NativeClient.RESULT).readBoolean());
   }

   @Test
   void addsAndDeletesReferences() {
      final long builderId = newStringBuilder("abc");
      // Message 106 gives a second, different id for the same object. Deleting that id with 107
      // answers with no messages.
      final long referenceId = id(106, StructureWriter.getNew().writeLong(builderId));
      assertNotEquals(builderId, referenceId);
      assertEquals("abc", string(referenceId));
      
      assertTrue(send(107, StructureWriter.getNew().writeLong(referenceId)).messages.isEmpty());
      final NativeClient.Reply reply = send(111, StructureWriter.getNew().writeLong(referenceId));
      // After deletion the removed id no longer resolves to the object, so reading its string
      // fails with NullPointerException while the first id still works.
      assertTrue(failure(reply).startsWith("java.lang.NullPointerException"), reply.describe());
      assertEquals("abc", string(builderId));
   }

   @Test
   void handlesObjectArrays() {
      final long builderId = newStringBuilder("abc");
      // Message 113 takes a length of 3, an element class and an initial object. Message 116 reads
      // the length back, and 114 returns the element at index 1 as an object id.
      final long arrayId = id(113, StructureWriter.getNew().writeInt(3)
            .writeLong(findClass("java/lang/CharSequence")).writeLong(builderId));
      assertEquals(3, send(116, StructureWriter.getNew().writeLong(arrayId)).get(NativeClient.RESULT).readInt());
      assertEquals("abc", string(id(114, StructureWriter.getNew().writeLong(arrayId).writeInt(1))));
      
      // Storing id 0 at index 2 with 115 answers with no messages, and the slot then reads back as
      // id 0.
      assertTrue(send(115, StructureWriter.getNew().writeLong(arrayId).writeInt(2).writeLong(0)).messages.isEmpty());
      assertEquals(0, id(114, StructureWriter.getNew().writeLong(arrayId).writeInt(2)));
   }

   @Test
   void callsTheClientThroughCallbackProxies() {
      // Message 118 makes a proxy for the named interface. The proxy id is passed as an
      // OBJECT-tagged argument to Objects.compare, whose comparator call comes back to the client.
      final long proxyId = id(118, StructureWriter.getNew().writeString("java/util/Comparator").writeBoolean(true));
      final long compareId = findMethod(findClass("java/util/Objects"), "compare", 
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/Comparator;)I");
      final StructureWriter call = StructureWriter.getNew().writeLong(0).writeLong(compareId)
            .writeByte(STRING).writeString("a").writeByte(STRING).writeString("b")
            .writeByte(OBJECT).writeLong(proxyId);
      
      // The callback payload starts with the dotted interface name, the method name and a positive
      // long. The handler answers with a 101 holding an INT-tagged 42.
      client.setCallbackHandler(message -> {
         final StructureReader reader = new StructureReader(message.payload);
         assertEquals("java.util.Comparator", reader.readString());
         assertEquals("compare", reader.readString());
         assertTrue(reader.readLong() > 0);
         return new NativeClient.Message(NativeClient.RESULT, 
               StructureWriter.getNew().writeByte(INT).writeInt(42).getPayload());
      });
      final NativeClient.Reply answered = send(110, call);
      // The 119 arrives while SendMessage is still waiting, so it is the first message, ahead of
      // the 101 holding compare's result of 42.
      assertEquals(NativeClient.CALLBACK, answered.messages.get(0).code);
      assertEquals(42, answered.get(NativeClient.RESULT).readInt());
      
      client.setCallbackHandler(message -> new NativeClient.Message(NativeClient.RESULT, 
            StructureWriter.getNew().writeByte(LONG).writeLong(7).getPayload()));
      final long getId = findMethod(findClass("java/util/function/Supplier"), "get", "()Ljava/lang/Object;");
      // With false as the flag the proxy still forwards get to the handler. Its LONG-tagged 7
      // comes back as an object whose string is "7".
      final long supplierId = id(118, StructureWriter.getNew().writeString("java/util/function/Supplier").writeBoolean(false));
      assertEquals("7", string(id(110, StructureWriter.getNew().writeLong(supplierId).writeLong(getId))));
      
      // A 102 answer with the two strings "Native" and "refused" makes the call fail with
      // "[Native] refused" in the task's message.
      client.setCallbackHandler(message -> new NativeClient.Message(NativeClient.EXCEPTION, 
            StructureWriter.getNew().writeString("Native").writeString("refused").getPayload()));
      final NativeClient.Reply thrown = send(110, call);
      assertTrue(failure(thrown).contains("[Native] refused"), thrown.describe());
   }

   @Test
   void answersAnUnknownCodeWithMinusOne() {
      // An unknown code is sent in place of a message code; the task answers with result -1 and a
      // 102.
      final NativeClient.Reply reply = client.send(999, new byte[0]);
      assertEquals(-1, reply.result);
      assertTrue(failure(reply).contains("MessageNotFoundException"), reply.describe());
   }

   @Test
   void writesLittleEndianPayloads() {
      // true is 1; 0x1234 is 0x34, 0x12; null is the int -1 as four 0xFF bytes; "a" is the count 1
      // followed by 'a', 0.
      assertArrayEquals(new byte[] {1, 0x34, 0x12, -1, -1, -1, -1, 1, 0, 0, 0, 'a', 0}, 
            StructureWriter.getNew().writeBoolean(true).writeShort((short)0x1234)
                  .writeString(null).writeString("a").getPayload());
      final StructureReader reader = new StructureReader(StructureWriter.getNew().writeString(null).getPayload());
      assertNull(reader.readString());
      assertTrue(reader.eof());
   }

   @Test
   void neverReusesIds() {
      // put(null) is given id 0. After first is removed, the next put gets first + 1 rather than
      // first again, and id 0 reads back as null.
      final IdHashMap<String> ids = new IdHashMap<>(true);
      assertEquals(0, ids.put(null));
      final long first = ids.put("a");
      ids.remove(first);
      assertNull(ids.get(first));
      assertEquals(first + 1, ids.put("a"));
      assertNull(ids.get(0));
   }
}
