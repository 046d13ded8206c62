/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a PKCS#11 attribute
 * (CK_ATTRIBUTE), its type a CKA_* number. Values are kept in the forms that the JDK's wrapper
 * sun.security.pkcs11.wrapper passes to the library and gives back.
 */
package COM.landevan.jpkcs11;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_DATE;

public class AR_JPKCS11ObjectAttribute {
    private int Type;
    /**
     * Long, Boolean, byte[], char[], BigInteger or CK_DATE; null for an attribute to be read.
     */
    private Object Value;

    public AR_JPKCS11ObjectAttribute(int AttributeType) {
        Type = AttributeType;
    }

    /**
     * Takes an Integer, Boolean, Byte[], String (stored as UTF-8), BigInteger (stored as unsigned
     * big-endian bytes) or Date.
     */
    public AR_JPKCS11ObjectAttribute(int AttributeType, Object AttributeValue) {
        Type = AttributeType;
        if( AttributeValue instanceof Integer)
            Value = Long.valueOf(((Integer)AttributeValue).longValue());
        else if( AttributeValue instanceof Byte[]) {
            Byte[] Boxed = (Byte[])AttributeValue;
            byte[] Bytes = new byte[Boxed.length];
            for( int i = 0; i < Boxed.length; i++)
                Bytes[i] = Boxed[i].byteValue();
            Value = Bytes;
        }
        else if( AttributeValue instanceof String)
            Value = ((String)AttributeValue).getBytes(StandardCharsets.UTF_8);
        else if( AttributeValue instanceof Date) {
            Calendar Day = Calendar.getInstance();
            Day.setTime((Date)AttributeValue);
            Value = new CK_DATE(String.format("%04d", Day.get(Calendar.YEAR)).toCharArray(),
                                String.format("%02d", Day.get(Calendar.MONTH) + 1).toCharArray(),
                                String.format("%02d", Day.get(Calendar.DAY_OF_MONTH)).toCharArray());
        }
        else
            Value = AttributeValue;
    }

    public int getType() {
        return Type;
    }

    CK_ATTRIBUTE ToCK() {
        if( Value instanceof BigInteger)
            return new CK_ATTRIBUTE(Type, (BigInteger)Value);
        return new CK_ATTRIBUTE(Type, Value);
    }

    /**
     * Keeps the value that the library gave back for this attribute.
     */
    void SetValue(Object AttributeValue) {
        Value = AttributeValue;
    }

    public int getIntAttributeValue() {
        return ((Number)Value).intValue();
    }

    public boolean getBoolAttributeValue() {
        return ((Boolean)Value).booleanValue();
    }

    /**
     * An empty attribute gives an empty array.
     */
    public byte[] getByteArrayAttributeValue() {
        if( Value instanceof BigInteger)
            return ((BigInteger)Value).toByteArray();
        if( Value instanceof char[])
            return new String((char[])Value).getBytes(StandardCharsets.UTF_8);
        if( Value == null)
            return new byte[0];
        return (byte[])Value;
    }

    /**
     * The wrapper gives a label back as one char per byte; an empty attribute gives "".
     */
    public String getStringAttributeValue() {
        if( Value instanceof char[]) {
            char[] Chars = (char[])Value;
            byte[] Bytes = new byte[Chars.length];
            for( int i = 0; i < Chars.length; i++)
                Bytes[i] = (byte)Chars[i];
            return new String(Bytes, StandardCharsets.UTF_8);
        }
        return new String(getByteArrayAttributeValue(), StandardCharsets.UTF_8);
    }

    /**
     * The value read as an unsigned big-endian number, so always positive.
     */
    public BigInteger getBigIntegerAttributeValue() {
        if( Value instanceof BigInteger)
            return (BigInteger)Value;
        return new BigInteger(1, getByteArrayAttributeValue());
    }

    /**
     * The day of a CK_DATE at midnight, local time; null when the date is empty.
     */
    public Date getDateAttributeValue() {
        if( !(Value instanceof CK_DATE))
            return null;
        CK_DATE Day = (CK_DATE)Value;
        try {
            Calendar Result = Calendar.getInstance();
            Result.clear();
            Result.set(Integer.parseInt(new String(Day.year).trim()),
                       Integer.parseInt(new String(Day.month).trim()) - 1,
                       Integer.parseInt(new String(Day.day).trim()));
            return Result.getTime();
        }
        catch( NumberFormatException e) {
            return null;
        }
    }
}
