/*
 * Holds localized texts for the subscription screens and notifications, keyed by ResourceKey and
 * then by language code, and fills their placeholders from a SubscriptionInfo. The translations
 * map is built once in the static initializer, with an English and a Russian text for every
 * ResourceKey constant. getResource picks the text for the device's default language, falls back
 * to English and then to the key's name, and replaces the #{date}, #{price}, #{currency} and
 * #{subscription_title} markers.
 */
package com.belvaren.sdk.monetization.subscriptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SubscriptionActivityResources {
    /**
     * Every constant has an entry in the static block below, so getResource only falls back to the
     * key name if that map is changed.
     */
    enum ResourceKey{
        CONFIRMATION_NOTIFICATION_TITLE,
        CONFIRMATION_NOTIFICATION_HEADER,
        CONFIRMATION_NOTIFICATION_TEXT,
        CONFIRMATION_TEXT,
        CONFIRMATION_AGREE_BUTTON_TITLE,
        CONFIRMATION_DECLINE_BUTTON_TITLE,

        AFTER_CHARGE_NOTIFICATION_TITLE,
        AFTER_CHARGE_NOTIFICATION_HEADER,
        AFTER_CHARGE_NOTIFICATION_TEXT,
        AFTER_CHARGE_TEXT,
        AFTER_CHARGE_CLOSE_BUTTON_TITLE
    }

    /**
     * Maps each key to a map from lowercase language code to template; it is mutable and
     * package-visible.
     */
    static Map<ResourceKey,HashMap<String,String>> translations = new HashMap<ResourceKey,HashMap<String,String>>();

    static {

        // Each inner map is an anonymous HashMap subclass filled in its instance initializer.
        translations.put(ResourceKey.CONFIRMATION_AGREE_BUTTON_TITLE,new HashMap<String,String>(){{
            put("en","Yes, I agree to stay subscribed");
            put("ru","Да, я согласен с продлением подписки");
        }});
        translations.put(ResourceKey.CONFIRMATION_DECLINE_BUTTON_TITLE,new HashMap<String,String>(){{
            put("en","No, I would like to stop the subscription");
            put("ru","Нет, я хочу остановить подписку");
        }});
        translations.put(ResourceKey.CONFIRMATION_TEXT,new HashMap<String,String>(){{
            // The Russian template puts the placeholders in a different order; replacement is by
            // marker name, so order does not matter.
            put("en","You will be charged #{price} #{currency} for #{subscription_title} subscription prolongation on #{date}");
            put("ru","#{date} с вашего счета будет снято #{price} #{currency} за продление подписки #{subscription_title}");
        }});
        translations.put(ResourceKey.CONFIRMATION_NOTIFICATION_TITLE,new HashMap<String,String>(){{
            put("en","Subscription Renewal Alert");
            put("ru","Продление подписки");
        }});
        translations.put(ResourceKey.CONFIRMATION_NOTIFICATION_HEADER,new HashMap<String,String>(){{
            put("en","#{subscription_title} subscription");
            put("ru","Подписка #{subscription_title}");
        }});
        translations.put(ResourceKey.CONFIRMATION_NOTIFICATION_TEXT,new HashMap<String,String>(){{
            put("en","Charging alert");
            put("ru","Напоминание об оплате");
        }});


        translations.put(ResourceKey.AFTER_CHARGE_CLOSE_BUTTON_TITLE,new HashMap<String,String>(){{
            put("en","Close");
            put("ru","Закрыть");
        }});
        translations.put(ResourceKey.AFTER_CHARGE_TEXT,new HashMap<String,String>(){{
            put("en","You was charged #{price} #{currency} for #{subscription_title} subscription prolongation till #{date}");
            put("ru","С вашего счета снято #{price} #{currency} за продление подписки #{subscription_title} до #{date}");
        }});
        translations.put(ResourceKey.AFTER_CHARGE_NOTIFICATION_TITLE,new HashMap<String,String>(){{
            put("en","Subscription Renewal Alert");
            put("ru","Продление подписки");
        }});
        translations.put(ResourceKey.AFTER_CHARGE_NOTIFICATION_HEADER,new HashMap<String,String>(){{
            put("en","#{subscription_title} subscription");
            put("ru","Подписка #{subscription_title}");
        }});
        translations.put(ResourceKey.AFTER_CHARGE_NOTIFICATION_TEXT,new HashMap<String,String>(){{
            put("en","Charging alert");
            put("ru","Информация об оплате");
        }});
    }

    /**
     * Resolves a key to display text; a null subscription returns the template with its markers
     * left in place.
     */
    public static String getResource(ResourceKey key, SubscriptionInfo subscription){
        // Any language other than those in the maps, for example "de", falls through to the
        // English text.
        String lang = Locale.getDefault().getLanguage();
        String result = null;

        Map<String,String> map = translations.get(key);
        if(map==null){
            // Without a map the enum name itself is returned, for example "AFTER_CHARGE_TEXT".
            result = key.toString();
        }else{
            result = map.get(lang);
            if(result == null){
                result = map.get("en");
            }

            if(result == null){
                result = key.toString();
            }else{
                if(subscription!=null){
                    // nextDate must be non-null here, because new Date(long) unboxes it.
                    Long dateMillis = subscription.getNextDate();
                    // Russian gets day.month.year, every other language gets month/day/year.
                    String format = "ru".equals(Locale.getDefault().getLanguage())?"dd.MM.yyyy":"MM/dd/yyyy";
                    // Formats in the default time zone.
                    String dateStr = new SimpleDateFormat(format).format(new Date(dateMillis));
                    result = result.replace("#{date}",dateStr);
                    // Price is in cents and printed via double concatenation, so 1999 becomes
                    // "19.99" and 500 becomes "5.0".
                    result = result.replace("#{price}",""+subscription.getPrice()/100.0);
                    // Currency must be non-null, since String.replace rejects a null replacement.
                    result = result.replace("#{currency}",subscription.getCurrency());
                    // Appending "" turns a null name into the text "null" instead of failing.
                    result = result.replace("#{subscription_title}",subscription.getSubscriptionName()+"");
                }
            }

        }

        return result;
    }
}
