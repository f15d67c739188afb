/*
 * Describes a button's images for its enabled and pressed states. Each state is a Data with a
 * name, URL, checksum and local file path. The Parser classes build these from JSON, drop any
 * invalid part, and return null when nothing usable remains. The Serelizer classes write JSON with
 * only the non-empty fields. Their deserialize methods always return null, so reading JSON goes
 * through the parsers.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.Serializer;

import org.json.JSONObject;

public class ButtonDrawableData
{
    private Data enabled = null;
    private Data pressed = null;

    public Data getEnabled()
    {
        return this.enabled;
    }

    public Data getPressed()
    {
        return this.pressed;
    }

    public void setEnabled(Data enabled)
    {
        this.enabled = enabled;
    }

    public void setPressed(Data pressed)
    {
        this.pressed = pressed;
    }

    /**
     * True when at least one state is present; the states themselves are not checked.
     */
    public boolean isValid()
    {
        return (this.enabled != null) || (this.pressed != null);
    }

    /**
     * A button can be valid with only URLs and still report false here, because this needs a
     * non-empty local path in at least one state.
     */
    public boolean hasFile() {
        boolean enabledHasFile = (this.enabled != null) && (!TextUtils.isEmpty(this.enabled.getFilePath()));
        boolean pressedHasFile =  (this.pressed != null) && (!TextUtils.isEmpty(this.pressed.getFilePath()));

        return enabledHasFile || pressedHasFile;
    }

    public static class Data
    {
        private String name;
        private String url;
        private String md5;
        private String filePath;

        public Data() {}

        public Data(String name, String url, String md5, String filePath)
        {
            this.name = name;
            this.url = url;
            this.md5 = md5;
            this.filePath = filePath;
        }

        public String getName()
        {
            return this.name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getUrl()
        {
            return this.url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getMd5()
        {
            return this.md5;
        }

        public void setMd5(String md5)
        {
            this.md5 = md5;
        }

        public String getFilePath()
        {
            return this.filePath;
        }

        public void setFilePath(String filePath)
        {
            this.filePath = filePath;
        }

        /**
         * A Data needs a URL or a file path; name and md5 alone do not make it valid.
         */
        public boolean isValid()
        {
            return !TextUtils.isEmpty(getUrl()) || !TextUtils.isEmpty(getFilePath());
        }

        public static class Parser implements com.mirabex.tunekast3.parsers.Parser<Data>
        {
            /**
             * When the keys are missing, file and url fall back to null while md5 and name fall
             * back to "". For example, {"name":"n","md5":"m"} has neither url nor file, so the
             * result is null.
             */
            public Data parseJson(JSONObject entity)
            {
                Data data = new Data();

                data.setFilePath(entity.optString("file", null));
                data.setMd5(entity.optString("md5", ""));
                data.setName(entity.optString("name", ""));
                data.setUrl(entity.optString("url", null));

                if (!data.isValid())
                {
                    data = null;
                }

                return data;
            }

            /**
             * Returns null for empty input, for text that does not parse as JSON, and for a Data
             * that fails isValid; any exception is swallowed.
             */
            public Data parse(String raw)
            {
                Data data = null;

                if (!TextUtils.isEmpty(raw))
                {
                    try
                    {
                        JSONObject json = new JSONObject(raw);

                        data = parseJson(json);
                    }
                    catch (Exception ex)
                    {
                        data = null;
                    }
                }

                return data;
            }
        }

        public static class Serelizer implements Serializer<Data, JSONObject>
        {
            /**
             * Returns null for a null or invalid entity. Empty fields are left out, and parent is
             * not used.
             */
            public JSONObject serialize(Data entity, JSONObject parent)
            {
                JSONObject json = null;

                if ((entity != null) && (entity.isValid()))
                {
                    try
                    {
                        json = new JSONObject();

                        if (!TextUtils.isEmpty(entity.getFilePath()))
                        {
                            json.put("file", entity.getFilePath());
                        }

                        if (!TextUtils.isEmpty(entity.getMd5()))
                        {
                            json.put("md5", entity.getMd5());
                        }

                        if (!TextUtils.isEmpty(entity.getName()))
                        {
                            json.put("name", entity.getName());
                        }

                        if (!TextUtils.isEmpty(entity.getUrl()))
                        {
                            json.put("url", entity.getUrl());
                        }
                    }
                    catch (Exception ex)
                    {
                        json = null;
                    }
                }

                return json;
            }

            /**
             * Always returns null; turning JSON back into Data goes through Parser instead.
             */
            public Data deserialize(JSONObject json, Data entity)
            {
                return null;
            }
        }
    }

    public static class Parser implements com.mirabex.tunekast3.parsers.Parser<ButtonDrawableData>
    {
            /**
             * Each state is parsed on its own, and a missing or non-object value is skipped. For
             * {"enabled":{"url":"u"},"pressed":{"name":"p"}}, enabled is set, pressed parses to
             * null, and the result stays valid; if both turn out null the whole result is null.
             */
            public ButtonDrawableData parse(String raw)
            {
                ButtonDrawableData data = null;

                if (!TextUtils.isEmpty(raw))
                {
                    try
                    {
                        JSONObject json = new JSONObject(raw);
                        Data.Parser dataParser = new Data.Parser();

                        data = new ButtonDrawableData();

                        JSONObject child = json.optJSONObject("enabled");

                        if (child != null)
                        {
                            data.setEnabled(dataParser.parseJson(child));
                        }

                        child = json.optJSONObject("pressed");

                        if (child != null)
                        {
                            data.setPressed(dataParser.parseJson(child));
                        }

                        if (!data.isValid())
                        {
                            data = null;
                        }
                    }
                    catch (Exception ex)
                    {
                        data = null;
                    }
                }

                return data;
            }
    }

    public static class Serelizer implements Serializer<ButtonDrawableData, JSONObject>
    {
            /**
             * A state whose Data serializes to null is omitted. If both present states hold
             * invalid Data, the result is an empty object rather than null.
             */
            public JSONObject serialize(ButtonDrawableData entity, JSONObject parent)
            {
                JSONObject json = null;

                if ((entity != null) && (entity.isValid()))
                {
                    try
                    {
                        json = new JSONObject();

                        Data.Serelizer serelizer = new Data.Serelizer();

                        if (entity.getEnabled() != null)
                        {
                            JSONObject child = serelizer.serialize(entity.getEnabled(), null);

                            if (child != null)
                            {
                                json.put("enabled", child);
                            }
                        }

                        if (entity.getPressed() != null)
                        {
                            JSONObject child = serelizer.serialize(entity.getPressed(), null);

                            if (child != null)
                            {
                                json.put("pressed", child);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        json = null;
                    }
                }

                return json;
            }

            /**
             * Always returns null; reading goes through Parser.
             */
            public ButtonDrawableData deserialize(JSONObject json, ButtonDrawableData entity)
            {
                return null;
            }
    }
}
