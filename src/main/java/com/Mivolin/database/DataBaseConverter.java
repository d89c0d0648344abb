/*
 * Turns Serializable objects into Base64 text for SQLite text columns and back. It also renders
 * byte-array gate IDs as the decimal key strings DBManager uses. Failures are printed and
 * softened: writing returns an empty string and reading returns null.
 */
package com.Mivolin.database;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class DataBaseConverter
{
    /**
     * Java-serializes the object into memory, then Base64-encodes the bytes through the byte[]
     * overload.
     */
    public static String createString(Serializable object)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try
        {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            byte[] bytes = bos.toByteArray();
            return DataBaseConverter.createString(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    // Closing the object stream also closes bos; the separate close of bos has no
                    // effect on a ByteArrayOutputStream.
                    out.close();
                }
            }
            catch (IOException ex)
            {
            }
            try
            {
                bos.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Reverses createString(Serializable). Base64.decode runs before the try, so malformed Base64
     * throws IllegalArgumentException to the caller, while deserialization errors return null.
     * Callers cast the result to the type they expect.
     */
    public static Serializable createObject(String base64)
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(DataBaseConverter.parseString(base64));
        ObjectInput in = null;
        Serializable obj = null;
        try
        {
            in = new ObjectInputStream(bis);
            obj = (Serializable) in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (StreamCorruptedException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bis.close();
            }
            catch (IOException ex)
            {
            }
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ex)
            {
            }
        }
        return obj;
    }

    public static String createString(byte[] val)
    {
        // DEFAULT adds line breaks to long output, and decoding with DEFAULT accepts them, so
        // stored strings round-trip.
        return Base64.encodeToString(val, Base64.DEFAULT);
    }


    /**
     * Appends each byte as a signed decimal with no separator, e.g. {10, -1, 3} gives "10-13"; a
     * null array throws NullPointerException.
     */
    public static String createIntString(byte[] b)
    {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < b.length; i++)
        {
            int cx = b[i];
            value.append(cx);
        }
        return value.toString();
    }

    private static byte[] parseString(String data)
    {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
