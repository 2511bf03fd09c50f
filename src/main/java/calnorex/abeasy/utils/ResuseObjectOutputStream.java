package calnorex.abeasy.utils;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 重写ObjectOutputStream 重写子类中的writeStreamHeader方法
 * 流首部的作用？
 * 1.可以判断文件类型 
 * 文件的头几个字节一般为魔数 用来表示这是属于哪类文件的 
 * Sun有规定 ObjectOutputStream要以AC ED开头 被ObjectInputStream读取时要检测这些信息
 * 重写可以防止再次写入流首部 也就防止再次写入魔数 因为魔数只有在第一次写入流时写入一次就够了
 * 2.模块化 
 * 这样就可以方便的序列化反序列化到某处 也即常用的保存到文件 然后再从文件中读取反序列化得到对象 
 * 读取前可以读取前几个字节魔数 来判断是否是Sun认可的序列化格式 然后再进行反序列化
 */
public class ResuseObjectOutputStream extends ObjectOutputStream
{
    protected ResuseObjectOutputStream() throws IOException
    {
        super();
    }

    public ResuseObjectOutputStream(OutputStream out) throws IOException
    {
        super(out);
    }

    /**
     * The ObjectOutputStream(OutputStream) constructor calls this. Here it writes a reset marker
     * instead of the magic and version header. That lets these bytes be appended after a stream
     * begun by a plain ObjectOutputStream, so one ObjectInputStream can read both parts. A file
     * started with this class alone has no header.
     */
    @Override
    public void writeStreamHeader()
    {
        try
        {
            reset();
        }
        catch (IOException e)
        {
            Log.d("ResuseObjectOutputStream","流重置出现问题....");
        }
    }
}
