/*
 * Keeps announcements in the "bulletin" SharedPreferences file and loads them into listContext.
 * Initialize seeds the preferences from the bundled bulletin.xml asset, but only when the asset's
 * version is higher than the stored one. Update downloads the same XML format from url and
 * replaces the stored set outright. Read clears listContext and reloads it. All bulletins are
 * stored as one string of date|title|content triples joined by "|", and read splits it back three
 * fields at a time.
 */
package com.melreto.map;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Bulletin {
    /**
     * version is filled by read from the stored preferences, where 0 means nothing has been stored
     * yet. IsUpdate compares it with new_version.
     */
    static public int version=0,new_version=0;
    /**
     * Must hold the download address before Update is called.
     */
    static public String url="";
    static public ArrayList<BulletinMsg> listContext=new ArrayList<BulletinMsg>();

    static public void Initialize(Context context)
    {
        write(context);
    }

    static public void Read(Context context)
    {
        // read only appends, so clearing first keeps repeated calls from duplicating entries.
        listContext.clear();

        read(context);
    }

    /**
     * Returns true only after the preferences are rewritten. It changes neither version nor
     * listContext, so Read must be called afterwards to see the new data.
     */
    static public boolean Update(Context context)
    {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setConnectTimeout(8 * 1000);
            conn.setReadTimeout(8 * 1000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                //拒绝网络数据中的DTD，防止外部实体
                try {
                    // If the parser lacks this feature, the exception is logged and parsing goes
                    // ahead without it.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e0) {
                    e0.printStackTrace();
                }

                DocumentBuilder builder;

                try {
                    builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(conn.getInputStream());

                    //文件的顶结点
                    NodeList items;

                    items=doc.getElementsByTagName("bulletins");
                    // Without a bulletins element it returns false, and the stored data is left as
                    // it was.
                    if( items.getLength()<=0 )
                        return false;

                    // Only the first bulletins element supplies the version. A non-numeric version
                    // attribute throws NumberFormatException, which is caught below and leads to
                    // false.
                    Element nBulletins= (Element) items.item(0);

                    //获得版本信息
                    int version = Integer.parseInt(nBulletins.getAttribute("version"));

                    //读入公告数据
                    items=doc.getElementsByTagName("bulletin");

                    // getElementsByTagName searches the whole document, so bulletin elements
                    // anywhere in it are collected.
                    ArrayList<BulletinMsg> listMsg=new ArrayList<BulletinMsg>();
                    for( int i=0; i<items.getLength(); i++ )
                    {
                        BulletinMsg msg=new BulletinMsg();
                        Element nBulletin= (Element) items.item(i);

                        msg.date=nBulletin.getAttribute("date");
                        msg.title=nBulletin.getAttribute("title");
                        msg.content=nBulletin.getAttribute("content");
                        listMsg.add(msg);
                    }

                    //写入设置
                    SharedPreferences preferences = context.getSharedPreferences("bulletin",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Unlike write, this clears every key first, so the downloaded set replaces
                    // the stored one even when its version is lower.
                    editor.clear();
                    editor.putInt("version", version);
                    String str=new String();
                    for( int i=0; i<listMsg.size(); i++ )
                    {
                        BulletinMsg msg=listMsg.get(i);
                        if( i!=0 )
                            str+="|";
                        //字段里的"|"换成全角"｜"，以免与分隔符混淆
                        str+=msg.date.replace('|', '\uff5c');
                        str+="|"+msg.title.replace('|', '\uff5c');
                        str+="|"+msg.content.replace('|', '\uff5c');
                    }
                    editor.putString("message", str);
                    // commit writes synchronously, so the data is on disk before true is returned.
                    editor.commit();

                    return true;
                } catch (ParserConfigurationException e1) {
                    e1.printStackTrace();
                } catch (SAXException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } catch (java.lang.NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // Reached for any non-200 response and after any caught error.
        return false;
    }

    static private void read(Context context)
    {
        //读取本地文件配置
        SharedPreferences preferences = context.getSharedPreferences("bulletin",
                Context.MODE_PRIVATE);

        version = preferences.getInt("version", 0);
        // A version of 0 means nothing was stored, so the message string is not read.
        if( version>0 ) {
            String str = preferences.getString("message", "");
            if( str.length()>0 ) {
                //保留末尾的空字段，保证每条公告都是三个字段
                String[] ret = str.split("\\|", -1);
                // Steps of three rely on every record contributing exactly three fields. For
                // example, "d1|t1|c1|d2|t2|c2" splits into six fields read at i=0 and i=3, giving
                // two messages.
                for( int i=0; i<ret.length; i+=3 ) {
                    BulletinMsg msg=new BulletinMsg();
                    msg.date=ret[i];
                    msg.title=ret[i+1];
                    msg.content=ret[i+2];
                    listContext.add(msg);
                }
            }
        }
    }

    static public boolean IsUpdate()
    {
        // False while nothing is stored. For example, version 3 and new_version 4 gives true, and
        // version 4 with new_version 4 gives false.
        return version!=0 && version<new_version;
    }

    static private void write(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("bulletin",
                Context.MODE_PRIVATE);

        // This local variable shadows the static field, so seeding does not update
        // Bulletin.version; Read must be called for that.
        int version = preferences.getInt("version", 0);

        //读入文件流
        byte[] buffer = read_assits(context, "bulletin.xml");
        if (buffer != null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder;

            try {
                builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(buffer));

                //文件的顶结点
                NodeList items;

                items=doc.getElementsByTagName("bulletins");
                if( items.getLength()<=0 )
                    return;

                Element nBulletins= (Element) items.item(0);

                //获得版本信息，并进行判断
                int xml_version = Integer.parseInt(nBulletins.getAttribute("version"));

                // An equal or older asset changes nothing. For example, stored 5 and asset 5
                // returns here; on first launch the stored value is 0, so any positive asset
                // version is written.
                if( xml_version<=version )
                    return;

                //读入公告数据
                items=doc.getElementsByTagName("bulletin");

                ArrayList<BulletinMsg> listMsg=new ArrayList<BulletinMsg>();
                for( int i=0; i<items.getLength(); i++ )
                {
                    BulletinMsg msg=new BulletinMsg();
                    Element nBulletin= (Element) items.item(i);

                    msg.date=nBulletin.getAttribute("date");
                    msg.title=nBulletin.getAttribute("title");
                    msg.content=nBulletin.getAttribute("content");
                    listMsg.add(msg);
                }

                //写入设置
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("version", xml_version);
                String str=new String();
                for( int i=0; i<listMsg.size(); i++ )
                {
                    BulletinMsg msg=listMsg.get(i);
                    if( i!=0 )
                        str+="|";
                    //字段里的"|"换成全角"｜"，以免与分隔符混淆
                    str+=msg.date.replace('|', '\uff5c');
                    str+="|"+msg.title.replace('|', '\uff5c');
                    str+="|"+msg.content.replace('|', '\uff5c');
                }
                editor.putString("message", str);
                editor.commit();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (java.lang.NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole asset in 10 KB chunks. It returns null when the asset is empty or any
     * IOException occurs.
     */
    static private byte[] read_assits(Context context, String file) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[1024 * 10];

        int count = 0;
        int len;

        try {
            InputStream input = context.getAssets().open(file);

            try {
                while ((len = input.read(data)) != -1) {
                    count += len;

                    baos.write(data, 0, len);
                }
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Resetting count discards any partly read data, so the method returns null instead.
            count = 0;
        }

        return count > 0 ? baos.toByteArray() : null;
    }
}
