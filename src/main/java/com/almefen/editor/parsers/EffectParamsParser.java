/*
 * Loads, for an effect id, the list of (component index, value) pairs from the asset
 * "effect_<id>.xml" and caches it per id. getParamsForEffectsId stores the id in currentEfectId
 * and clears mFilterElements, then drives a SAX parse with this object as handler: each
 * FilterElement start tag adds one pair, and the Filter end tag copies the gathered pairs into the
 * cache. Because this state lives in fields, one parse must finish before another starts.
 */
package com.almefen.editor.parsers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class EffectParamsParser extends DefaultHandler {

    public Context context;
    private StringBuffer currentValue = null;

    //key is effect id
    private HashMap<Integer, ArrayList<FilterElement>> effectsParams = new HashMap<Integer, ArrayList<FilterElement>>();
    private static EffectParamsParser sInstance;

    public EffectParamsParser(Context context) {
        this.context = context;
    }

    /**
     * The first caller's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized EffectParamsParser getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new EffectParamsParser(context);
        }
        return sInstance;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentValue = new StringBuffer();
        if (localName.equalsIgnoreCase("FilterElement")) {

            // Index and Value must parse as numbers; otherwise NumberFormatException, which is not
            // a SAXException, propagates out of getParamsForEffectsId.
            int index = Integer.valueOf(attributes.getValue("Index"));
            float value = Float.valueOf(attributes.getValue("Value")).floatValue();
            mFilterElements.add(new FilterElement(index, value));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("Filter")) {
            // Only the first Filter per id is stored; the copy keeps the cached list intact when
            // mFilterElements is cleared on the next call.
            if (!effectsParams.containsKey(currentEfectId)) {
                effectsParams.put(currentEfectId, new ArrayList<>(mFilterElements));
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue.append(ch, start, length);
    }

    int currentEfectId = -1;
    ArrayList<FilterElement> mFilterElements = new ArrayList<>();
    public ArrayList<FilterElement> getParamsForEffectsId(int effectId) {
        currentEfectId = effectId;
        mFilterElements.clear();
        // A cache hit returns the same list object every time, so callers share it.
        if (effectsParams.containsKey(currentEfectId)) {
            return effectsParams.get(currentEfectId);
        }


        AssetManager mgr = context.getAssets();
        SAXParserFactory spf = SAXParserFactory.newInstance();

        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            ParserAdapter pa = new ParserAdapter(sp.getParser());
            pa.setContentHandler(this);

            try (InputStream xmlStream = mgr.open("effect_" + String.valueOf(effectId) + ".xml")) {
                InputSource is = new InputSource(xmlStream);
                pa.parse(is);

            } catch (IOException e) {
                // A missing asset yields null, as do parser setup and SAX failures below.
                return null;
            }

        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
            return null;
        }

        // Null if the file had no Filter element, since nothing was cached for this id.
        return effectsParams.get(currentEfectId);
    }

    public class FilterElement {
        int indexOfCustomEffectComponent;
        float value;

        public FilterElement(int indexOfCustomEffectComponent, float value) {
            this.indexOfCustomEffectComponent = indexOfCustomEffectComponent;
            this.value = value;
        }

        public int getIndexOfCustomEffectComponent() {
            return indexOfCustomEffectComponent;
        }

        public float getValue() {
            return value;
        }
    }
}
