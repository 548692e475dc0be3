/*
 * Holds a fixed, in-memory reference of radio terms and answers filtered text searches over it. A
 * static initializer builds the immutable ENTRIES list once, when the class loads, in the order
 * the entries are added. Each Entry points to its category by index into CATEGORIES and to its
 * citation by a Source id. search normalizes the query with normalize, then keeps the entries of
 * the chosen category whose normalized text contains every query term. source resolves an entry's
 * source id back to its Source record.
 */
package com.obronex.mobile;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RadioGuide {
    static final String REVIEWED = "25 Ekim 2026";

    /**
     * The id is the key that Entry.source stores and that source(String) looks up; the title and
     * url are carried only as data.
     */
    record Source(String id, String title, String url) {}
    /**
     * category is an index into CATEGORIES, so it must lie within that array's bounds or
     * searchable throws; every entry built here uses 1 to 5, leaving 0 for the catch-all label.
     * example may be an empty string, and source must match a Source id.
     */
    record Entry(String code, String title, String meaning, String example, int category, String source) {
        String searchable() {
            // The category label is appended so that typing a category name also finds its
            // entries. For example, the QRL entry's text ends with the normalized label of
            // category 1, "q kodlari".
            return normalize(code + " " + title + " " + meaning + " " + example + " " + CATEGORIES[category]);
        }
    }

    /**
     * Index 0 is the label that search treats as "no filter"; indices 1 to 5 are the real
     * categories the entries use.
     */
    static final String[] CATEGORIES = {"Tümü", "Q kodları", "Kısaltmalar", "Temel bilgiler", "Fonetik alfabe", "Türkiye’de kurallar"};
    /**
     * List.of makes the list immutable. Every id here is distinct, which matters because source
     * returns the first match.
     */
    static final List<Source> SOURCES = List.of(
        new Source("btk", "BTK · Amatör telsizcilik", "https://www.btk.gov.tr/amator-telsizcilik"),
        new Source("ftm", "BTK · Güncel FTM düzenlemeleri ve teknik ölçütler", "https://www.btk.gov.tr/frekans-tahsisinden-muaf-telsiz-cihaz-ve-sistemleri"),
        new Source("ftm2026", "BTK · İncelenen teknik ölçütler (2026)", "https://www.btk.tr/s3/web-btk-site/7708c26c-5161-4919-8b3d-daa31d4ac8fb/2026/05/66efd802-05a1-4dc7-94a7-80b740125b49.pdf"),
        new Source("kegm", "KEGM · Amatör telsizcilik, belge ve çağrı işareti", "https://www.kiyiemniyeti.gov.tr/sss"),
        new Source("arrl", "ARRL · Q kodları / Operating Aids", "https://www.arrl.org/operating-aids"),
        new Source("acma", "ACMA · Q kodlarının anlamları", "https://www.acma.gov.au/amateur-radio-operating-procedures"),
        new Source("rsgb", "RSGB · Telsiz kısaltmaları", "https://rsgb.org/main/publications-archives/radcom/supplementary-information/abbreviations-and-acronyms/"),
        new Source("alphabet", "ARRL · Fonetik alfabe ve RST", "https://www.arrl.org/quick-reference-operating-aids"),
        new Source("tones", "ARRL · Röle, ton ve susturma", "https://www.arrl.org/files/file/On%20the%20Air%20Email/Unlock%20Repeaters.pdf"),
        new Source("ethics", "ARRL · Görüşme yöntemleri", "https://www.arrl.org/files/file/DXCC/Eth-operating-EN-ARRL-CORR-JAN-2011.pdf"),
        new Source("aprs", "APRSdroid · APRS tanıtımı", "https://aprsdroid.org/"),
        new Source("dmrvoice", "ETSI · DMR grup çağrısı", "https://www.etsi.org/deliver/etsi_ts/102300_102399/10236102/02.01.01_60/ts_10236102v020101p.pdf"),
        new Source("dmr", "ETSI · DMR standardı", "https://portal.etsi.org/STF/STFs/STF-Homepages/STF340")
    );

    /**
     * Assigned once in the static block below; its order is the order in which search returns
     * results.
     */
    static final List<Entry> ENTRIES;

    static {
        var all = new ArrayList<Entry>();
        // Category 1 entries; most use the add helper, which leaves example empty.
        add(all, "QRA", "İstasyon adı", "İstasyonun adını sorar veya bildirir.", 1, "arrl");
        add(all, "QRG", "Frekans", "Çalışılan kesin frekansı sorar veya bildirir.", 1, "arrl");
        add(all, "QRK", "Anlaşılabilirlik", "Sinyalin anlaşılabilirliğini 1–5 arasında belirtir.", 1, "arrl");
        // Built directly rather than through add because this entry carries a usage example.
        all.add(new Entry("QRL", "Meşgul", "İstasyonun meşgul olup olmadığını sorar veya meşgul olduğunu bildirir.", "QRL? → Frekans meşgul mü?", 1, "arrl"));
        add(all, "QRM", "Parazit", "Diğer yayınlardan kaynaklanan girişimi belirtir.", 1, "arrl");
        add(all, "QRN", "Doğal gürültü", "Atmosferik veya doğal kaynaklı paraziti belirtir.", 1, "arrl");
        add(all, "QRO", "Gücü artır", "Verici gücünün artırılmasını ister.", 1, "arrl");
        add(all, "QRP", "Gücü azalt", "Verici gücünün azaltılmasını ister; düşük güçle çalışmayı da anlatır.", 1, "arrl");
        add(all, "QRQ", "Daha hızlı", "Mors gönderme hızını artırmayı ister.", 1, "arrl");
        add(all, "QRS", "Daha yavaş", "Mors gönderme hızını azaltmayı ister.", 1, "arrl");
        add(all, "QRT", "Gönderimi bitir", "Göndermeyi durdurmayı veya yayını bitirmeyi belirtir.", 1, "arrl");
        add(all, "QRU", "İletilecek bir şey", "İletilecek bilgi olup olmadığını sorar; yanıtta bilgi olmadığını belirtir.", 1, "arrl");
        add(all, "QRV", "Hazır", "Haberleşmeye hazır olmayı belirtir.", 1, "arrl");
        add(all, "QRX", "Yeniden çağırma", "Yeniden çağırma zamanını sorar veya bildirir; pratikte bekleme için de kullanılır.", 1, "acma");
        add(all, "QRZ", "Kim çağırıyor?", "Çağıran istasyonun kimliğini sorar veya bildirir.", 1, "acma");
        add(all, "QSA", "Sinyal kuvveti", "Alınan sinyalin kuvvetini 1–5 arasında belirtir.", 1, "acma");
        add(all, "QSB", "Sinyal dalgalanması", "Alınan sinyal seviyesinin zamanla değişmesini belirtir.", 1, "acma");
        add(all, "QSK", "Araya girebilme", "Gönderme aralarında dinleyerek karşı istasyonun araya girebilmesini anlatır.", 1, "arrl");
        add(all, "QSL", "Alındı onayı", "İletinin alındığını teyit eder veya teyit ister.", 1, "acma");
        add(all, "QSO", "Telsiz görüşmesi", "İstasyonlar arasındaki haberleşmeyi anlatır.", 1, "acma");
        add(all, "QSP", "Aktarma", "Bir mesajın başka istasyona aktarılmasını belirtir.", 1, "acma");
        add(all, "QSX", "Dinlenen frekans", "Hangi frekansta dinleme yapıldığını sorar veya bildirir.", 1, "arrl");
        add(all, "QSY", "Frekans değiştir", "Başka frekansa geçmeyi belirtir.", 1, "acma");
        add(all, "QTC", "Mesaj trafiği", "İletilecek mesaj sayısını sorar veya bildirir.", 1, "arrl");
        all.add(new Entry("QTH", "Konum", "İstasyonun bulunduğu yeri sorar veya bildirir.", "QTH? → Bulunduğunuz yer neresi?", 1, "acma"));
        add(all, "QTR", "Saat", "Kesin zamanı sorar veya bildirir.", 1, "arrl");

        // Category 2 entries begin here.
        add(all, "CQ", "Genel çağrı", "Dinleyen amatör istasyonlara yapılan genel çağrı.", 2, "ethics");
        add(all, "DE", "Burada / tarafından", "Gönderen istasyonun çağrı işaretinden önce kullanılır.", 2, "ethics");
        add(all, "DX", "Uzak mesafe", "Uzak istasyon veya uzak mesafe haberleşmesi.", 2, "rsgb");
        add(all, "RX", "Alma", "Alıcı veya dinleme işlemi.", 2, "rsgb");
        add(all, "TX", "Gönderme", "Verici veya gönderme işlemi.", 2, "rsgb");
        add(all, "PTT", "Bas konuş", "Göndermeyi başlatmak için basılı tutulan kumanda.", 2, "rsgb");
        add(all, "73", "İyi dilekler", "Görüşme sonunda kullanılan dostça selam; bir Q kodu değildir.", 2, "ethics");
        add(all, "88", "Sevgi ve selam", "Yakınlık belirten geleneksel selam; bir Q kodu değildir.", 2, "ethics");
        add(all, "CW", "Mors haberleşmesi", "Taşıyıcının anahtarlanmasıyla yapılan Mors haberleşmesi.", 2, "rsgb");
        add(all, "SSB", "Tek yan bant", "Ses haberleşmesinde kullanılan tek yan bant modülasyonu.", 2, "rsgb");
        add(all, "FM", "Frekans modülasyonu", "Bilginin taşıyıcı frekansındaki değişimle iletilmesi.", 2, "rsgb");
        add(all, "AM", "Genlik modülasyonu", "Bilginin taşıyıcı genliğindeki değişimle iletilmesi.", 2, "rsgb");
        add(all, "HF", "Kısa dalga / yüksek frekans", "3–30 MHz frekans bölgesi; tamamı amatör kullanıma açık değildir.", 2, "rsgb");
        add(all, "VHF", "Çok yüksek frekans", "30–300 MHz frekans bölgesi; tamamı amatör kullanıma açık değildir.", 2, "rsgb");
        add(all, "UHF", "Ultra yüksek frekans", "300–3000 MHz frekans bölgesi; tamamı amatör kullanıma açık değildir.", 2, "rsgb");
        add(all, "SWR", "Duran dalga oranı", "Anten hattındaki empedans uyumsuzluğunun değerlendirilmesinde kullanılır.", 2, "rsgb");
        add(all, "UTC", "Eşgüdümlü evrensel zaman", "Uluslararası görüşme kayıtlarında kullanılan ortak zaman standardı.", 2, "rsgb");
        add(all, "TNX", "Teşekkürler", "Kısa teşekkür ifadesi.", 2, "ethics");
        add(all, "BK", "Ara / araya girme", "Görüşmede kısa ara veya söz alma ifadesi; bağlama göre kullanılır.", 2, "ethics");
        add(all, "AGN", "Tekrar", "Bilginin yeniden gönderilmesini ister.", 2, "ethics");

        // Category 3 entries begin here; codes with spaces or slashes still search well because
        // normalize turns those characters into single spaces.
        add(all, "AMATÖR", "Amatör telsizcilik", "Telsiz tekniğinde kendini geliştirme ve haberleşme uğraşıdır; maddi, kişisel veya siyasi çıkar gözetilmez.", 3, "btk");
        add(all, "ÇAĞRI", "Çağrı işareti", "KEGM tarafından kişiye veya organizasyona tahsis edilen özgün istasyon kimliğidir.", 3, "kegm");
        add(all, "SIMPLEX", "Doğrudan görüşme", "İstasyonlar röle kullanmadan aynı frekansta sırayla gönderir ve dinler.", 3, "tones");
        add(all, "RÖLE", "Tekrarlayıcı istasyon", "Aldığı sinyali yeniden yayımlayarak haberleşme alanını genişletir; giriş ve çıkış frekansları farklı olabilir.", 3, "tones");
        add(all, "CTCSS / DCS", "Ton ve kodlu susturma", "Uyumlu alıcıda susturmayı açar. Ses şifrelemesi değildir; görüşmeye gizlilik sağlamaz.", 3, "tones");
        add(all, "SQUELCH", "Susturma", "Sinyal yokken alıcı gürültüsünü keser; eşik fazla yüksekse zayıf istasyonlar duyulmayabilir.", 3, "tones");
        add(all, "RST / RS", "Sinyal raporu", "R: anlaşılabilirlik 1–5; S: kuvvet 1–9; T: Mors tonu 1–9. Ses görüşmesinde genellikle RS kullanılır.", 3, "alphabet");
        add(all, "LOCATOR", "Maidenhead konum karesi", "Konumu harf ve rakamlarla ifade eden kare sistemidir; JM12ab altı karakterli bir biçim örneğidir.", 3, "ethics");
        add(all, "APRS", "Konum ve paket bilgisi", "İstasyon konumu ve kısa mesaj gibi verileri paylaşan amatör paket haberleşme sistemidir.", 3, "aprs");
        add(all, "DMR", "Sayısal mobil telsiz", "Ses ve veriyi sayısal olarak taşıyan bir telsiz standardıdır.", 3, "dmr");
        add(all, "TG", "Konuşma grubu", "Sayısal ağlarda grup çağrısının hedefini belirleyen kimliktir; ağ kuralları ayrıca geçerlidir.", 3, "dmrvoice");
        add(all, "TS", "Zaman dilimi", "DMR röle işletiminde TS1 ve TS2 iki ayrı zaman dilimini ifade eder; grubun uygun dilimi seçilir.", 3, "dmr");
        add(all, "QSL KARTI", "Görüşme teyidi", "Yapılan görüşmenin çağrı işareti, tarih, saat ve bant gibi bilgilerini doğrulayan kart veya elektronik kayıttır.", 3, "ethics");

        // The 26 names must stay in alphabetical order, because the loop pairs index i with the
        // letter 'A' + i.
        String[] nato = {"Alfa", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel",
            "India", "Juliett", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa",
            "Quebec", "Romeo", "Sierra", "Tango", "Uniform", "Victor", "Whiskey",
            "X-ray", "Yankee", "Zulu"};
        for (int i = 0; i < nato.length; i++) {
            // The letter is derived from the index. For example, i = 2 gives 'A' + 2 = 'C', paired
            // with "Charlie", and i = 25 gives 'Z' with "Zulu".
            all.add(new Entry(String.valueOf((char) ('A' + i)), nato[i], "Uluslararası fonetik alfabede bu harfin kod sözcüğü.", "", 4, "alphabet"));
        }

        // Category 5 entries begin here; their codes share a "TR" prefix, so the query "tr"
        // matches all of them, along with any other entry whose text contains "tr".
        add(all, "TR · BELGE", "Belge ve yetki", "Amatör telsizcilik belgesi KEGM’den alınır. A, B ve C sınıflarının yetkileri farklıdır; kendi belge sınıfınıza uygun çalışın.", 5, "btk");
        add(all, "TR · BANT", "Frekans, güç ve emisyon", "Türkiye’de BTK’nın güncel teknik ölçütlerindeki sınıf, bant, güç, emisyon ve ek kullanım kısıtlamaları birlikte uygulanır.", 5, "ftm");
        add(all, "TR · MUAFİYET", "Muafiyetin sınırı", "Teknik şartlara uygun cihaz kullanımındaki frekans tahsisi ve ruhsat muafiyeti, diğer mevzuat yükümlülüklerini kaldırmaz.", 5, "btk");
        add(all, "TR · RÖLE", "Röle ve internet arayüzü", "Röle veya internet–telsiz arayüzü ile çalışırken BTK frekans planlamasına uyulur. İnternet bağlantısı ek yayın yetkisi vermez.", 5, "ftm");
        add(all, "TR · KRİPTO", "Açık haberleşme", "Amatör haberleşmede dinlemeyi engelleyen özel kriptolu yöntemler kullanılamaz. Q kodları ve standart amatör sayısal yöntemler bu yasakla karıştırılmamalıdır.", 5, "ftm");
        add(all, "TR · ACİL", "Afet haberleşmesi", "Kamu kurumlarına tahsisli frekanslar, afet veya tatbikatta ilgili kurumun izniyle kullanılabilir; amatör belge tek başına izin değildir.", 5, "ftm");
        add(all, "TR · ÖLÇÜM", "Verici ayarı", "Amatör istasyon vericilerinin ayar ve ölçümlerinde suni yük kullanılır.", 5, "ftm");
        add(all, "TR · KİMLİK", "Tahsisli çağrı işareti", "Haberleşmede size tahsis edilen çağrı işaretini kullanın; geçici veya özel etkinlik çağrı işaretinin tahsisini KEGM yürütür.", 5, "kegm");
        // List.copyOf yields an unmodifiable list, so callers cannot alter the shared reference
        // through ENTRIES.
        ENTRIES = List.copyOf(all);
    }

    /**
     * Shorthand for entries without a usage example; it always stores "" as the example.
     */
    private static void add(List<Entry> out, String code, String title, String meaning, int category, String source) {
        out.add(new Entry(code, title, meaning, "", category, source));
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private RadioGuide() {}

    /**
     * Makes matching ignore case, diacritics and punctuation. null becomes "". Lower-casing with
     * Locale.ROOT keeps the rules independent of the device locale, and the dotless 'ı' is mapped
     * to 'i' by hand because lower-casing leaves it unchanged. NFD then splits accented letters
     * into a base letter plus combining marks, and those marks are removed. Finally, each run of
     * characters that is neither a letter nor a digit becomes one space, and the result is
     * trimmed. For example, "ÇAĞRI" becomes "çağrı", then "çağri", then "cagri", and "TR · BELGE"
     * becomes "tr belge".
     */
    static String normalize(String value) {
        return Normalizer.normalize((value == null ? "" : value).toLowerCase(Locale.ROOT).replace('ı', 'i'), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .replaceAll("[^\\p{L}\\p{N}]+", " ")
            .trim();
    }

    /**
     * Returns a new, mutable list in ENTRIES order. Any category of 0 or below disables filtering,
     * and a positive number selects only that category. A blank or null query matches every entry
     * that passes the category filter.
     */
    static List<Entry> search(String query, int category) {
        String normalized = normalize(query);
        // The empty check is needed because splitting "" would yield one empty term. Normalized
        // text never has leading or trailing spaces, so the split never produces empty terms.
        String[] terms = normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
        var result = new ArrayList<Entry>();
        for (Entry entry : ENTRIES) {
            if (category > 0 && category != entry.category()) {
                continue;
            }
            // The entry text is rebuilt and normalized on every call, not cached, so each query
            // pays the cost for every entry that passes the filter.
            String haystack = entry.searchable();
            boolean matches = true;
            // Every term must appear, so the terms are combined with AND. Each term is a substring
            // test, so it can match inside a word. For example, "qrl mesgul" matches the QRL entry
            // because its text contains both "qrl" and "mesgul", the normalized form of "Meşgul".
            for (String term : terms) {
                if (!haystack.contains(term)) {
                    matches = false;
                    break;
                }
            }
            // An entry with no terms to test keeps matches true and is included.
            if (matches) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Scans SOURCES in order and returns the first record with this id. An id that is unknown,
     * including null, throws IllegalArgumentException instead of returning null. Every source id
     * used in ENTRIES is present in SOURCES.
     */
    static Source source(String id) {
        return SOURCES.stream().filter(source -> source.id().equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown guide source"));
    }
}
