package com.bradalor.nethdstratus.devicemanager;

import android.util.Xml;

import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30;
import com.bradalor.nethdstratus.quality.QualityChildInfo;
import com.bradalor.nethdstratus.quality.QualityControl;
import com.bradalor.nethdstratus.quality.QualityGroupInfo.QualityGroupTypeEnum;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A channel's stream ability (the resolutions, frame rates and bit rates each stream supports, lowest
 * first) and its current stream settings on the device, with the quality levels derived from them.
 * Streams: 0 main, 1 sub. Values are the SDK's index values.
 */
public class AbilityAndStreamInfo
{
    private static final int GROUPS = 3;

    private final ChannelInfo mChannel;
    private final ArrayList<ArrayList<QualityChildInfo>> mOptions = new ArrayList<ArrayList<QualityChildInfo>>();
    /**
     * Six slots laid out as stream * 3 + group: main resolution, frame rate, bit rate, then sub.
     * The same layout indexes mOptions.
     */
    private final int[] mCurrent = new int[2 * GROUPS];
    private boolean mHasSubStream = false;

    AbilityAndStreamInfo(ChannelInfo channel)
    {
        mChannel = channel;
        for (int i = 0; i < 2 * GROUPS; i++)
        {
            mOptions.add(new ArrayList<QualityChildInfo>());
        }
    }

    /**
     * Takes the ability XML (&lt;StreamAbility&gt;&lt;Main&gt;...&lt;/Main&gt;&lt;Sub&gt;...&lt;/Sub&gt;) and the
     * current compression settings read from the device.
     */
    synchronized void update(String abilityXml, NET_DVR_COMPRESSIONCFG_V30 cfg) throws Exception
    {
        // A new ability XML replaces all previous options, and the sub stream must be announced
        // again.
        for (ArrayList<QualityChildInfo> list : mOptions)
        {
            list.clear();
        }
        mHasSubStream = false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(abilityXml));
        int stream = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event != XmlPullParser.START_TAG)
            {
                continue;
            }
            String tag = parser.getName();
            if ("Main".equals(tag) || "Sub".equals(tag))
            {
                // Elements belong to the last <Main> or <Sub> seen; any before either are counted
                // as main.
                stream = "Main".equals(tag) ? 0 : 1;
                mHasSubStream |= (1 == stream);
                continue;
            }
            QualityGroupTypeEnum group = "Resolution".equals(tag) ? QualityGroupTypeEnum.RESOLUTION
                    : "FrameRate".equals(tag) ? QualityGroupTypeEnum.FRAMERATE
                    : "BitRate".equals(tag) ? QualityGroupTypeEnum.BITRATE : null;
            if (group != null)
            {
                mOptions.get(slot(stream, group)).add(new QualityChildInfo(group,
                        Integer.parseInt(parser.getAttributeValue(null, "index")), parser.getAttributeValue(null, "name")));
            }
        }
        for (ArrayList<QualityChildInfo> list : mOptions)
        {
            // Collections.sort is stable, so values of equal rank keep their XML order.
            Collections.sort(list, new Comparator<QualityChildInfo>()
            {
                @Override
                public int compare(QualityChildInfo a, QualityChildInfo b)
                {
                    return Long.compare(rank(a.getValueName()), rank(b.getValueName()));
                }
            });
        }
        setCurrent(cfg);
    }

    synchronized void setCurrent(NET_DVR_COMPRESSIONCFG_V30 cfg)
    {
        // Main stream values come from struNormHighRecordPara, sub stream values from struNetPara.
        setCurrent(0, cfg.struNormHighRecordPara);
        setCurrent(1, cfg.struNetPara);
    }

    private void setCurrent(int stream, NET_DVR_COMPRESSION_INFO_V30 para)
    {
        mCurrent[slot(stream, QualityGroupTypeEnum.RESOLUTION)] = para.byResolution;
        mCurrent[slot(stream, QualityGroupTypeEnum.FRAMERATE)] = para.dwVideoFrameRate;
        mCurrent[slot(stream, QualityGroupTypeEnum.BITRATE)] = para.dwVideoBitrate;
    }

    /**
     * The {resolution, frame rate, bit rate} a level writes, or null when the channel does not
     * support it. Clear: the main stream's best. Balance: the sub stream's middle resolution, best
     * frame rate and middle bit rate. Fluent: the sub stream's lowest resolution, middle frame rate
     * and lowest bit rate.
     */
    synchronized int[] getPreset(int level)
    {
        int stream = (QualityControl.LEVEL_CLEAR == level) ? 0 : 1;
        // Custom has no preset. Sub-stream levels need a sub stream. A stream with no resolutions
        // supports no level.
        if ((QualityControl.LEVEL_CUSTOM == level) || (1 == stream && !isSupportSubStream())
                || mOptions.get(slot(stream, QualityGroupTypeEnum.RESOLUTION)).isEmpty())
        {
            return null;
        }
        int[] preset = new int[GROUPS];
        for (QualityGroupTypeEnum group : new QualityGroupTypeEnum[] { QualityGroupTypeEnum.RESOLUTION,
                QualityGroupTypeEnum.FRAMERATE, QualityGroupTypeEnum.BITRATE })
        {
            ArrayList<QualityChildInfo> list = mOptions.get(slot(stream, group));
            // The last entry is the highest, since lists are sorted lowest first.
            int pos = list.size() - 1;
            if (QualityControl.LEVEL_BALANCE == level && QualityGroupTypeEnum.FRAMERATE != group)
            {
                // For an even count size/2 is the upper middle: 4 options give index 2.
                pos = list.size() / 2;
            }
            else if (QualityControl.LEVEL_FLUENT == level)
            {
                pos = (QualityGroupTypeEnum.FRAMERATE == group) ? list.size() / 2 : 0;
            }
            // Assumes the three groups have ordinals 1 to 3. An empty frame-rate or bit-rate list
            // writes 0.
            preset[group.ordinal() - 1] = list.isEmpty() ? 0 : list.get(pos).getValueIndex();
        }
        return preset;
    }

    public synchronized boolean isSupportSubStream()
    {
        // Needs both a <Sub> section in the ability and sub-stream support in the channel's
        // config.
        return mHasSubStream && mChannel.getStreamConfig().isSupportSubStream();
    }

    public boolean isAbilitySupportClear()
    {
        return null != getPreset(QualityControl.LEVEL_CLEAR);
    }

    public boolean isAbilitySupportBalance()
    {
        return null != getPreset(QualityControl.LEVEL_BALANCE);
    }

    public boolean isAbilitySupportFluent()
    {
        return null != getPreset(QualityControl.LEVEL_FLUENT);
    }

    public boolean isAbilitySupportCustom()
    {
        // Custom settings follow main-stream support.
        return isAbilitySupportClear();
    }

    /**
     * The level whose settings the stream in use has on the device; 3 (custom) when none matches.
     */
    public synchronized int getCurQualityLevel()
    {
        int stream = mChannel.getStreamType();
        // Assumes the channel's stream type is 0 or 1; other values index outside mCurrent.
        int[] current = Arrays.copyOfRange(mCurrent, stream * GROUPS, stream * GROUPS + GROUPS);
        int[] levels = (0 == stream) ? new int[] { QualityControl.LEVEL_CLEAR }
                : new int[] { QualityControl.LEVEL_BALANCE, QualityControl.LEVEL_FLUENT };
        for (int level : levels)
        {
            // A null preset never equals the current values, so unsupported levels never match.
            if (Arrays.equals(getPreset(level), current))
            {
                return level;
            }
        }
        return QualityControl.LEVEL_CUSTOM;
    }

    /**
     * New children for a stream's resolution, frame-rate or bit-rate group, lowest first, the
     * current value selected.
     */
    public synchronized ArrayList<QualityChildInfo> getChildList(int streamType, QualityGroupTypeEnum group)
    {
        ArrayList<QualityChildInfo> children = new ArrayList<QualityChildInfo>();
        for (QualityChildInfo option : mOptions.get(slot(streamType, group)))
        {
            QualityChildInfo child = new QualityChildInfo(group, option.getValueIndex(), option.getValueName());
            // Marks the option whose index equals the device's current value; none is selected
            // when the current value is not listed.
            child.setSelected(option.getValueIndex() == getCurValue(streamType, group));
            children.add(child);
        }
        return children;
    }

    public synchronized int getCurValue(int streamType, QualityGroupTypeEnum group)
    {
        return mCurrent[slot(streamType, group)];
    }

    private static int slot(int stream, QualityGroupTypeEnum group)
    {
        return stream * GROUPS + group.ordinal() - 1;
    }

    /**
     * The size a value's name states: the product of its numbers ("1280*720", "15", "1024K"); a
     * name without numbers ("Full") ranks highest.
     */
    static long rank(String name)
    {
        long value = 1;
        boolean hasNumber = false;
        // Splitting on non-digits: "1280*720" gives 1280 and 720, rank 921600; "1024K" gives 1024.
        // A leading non-digit yields an empty part, which is skipped.
        for (String part : name.split("\\D+"))
        {
            if (part.length() > 0)
            {
                value *= Long.parseLong(part);
                hasNumber = true;
            }
        }
        return hasNumber ? value : Long.MAX_VALUE;
    }
}
