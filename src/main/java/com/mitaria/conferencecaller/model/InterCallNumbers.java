/*
 * Holds a fixed table of country rows, each optionally followed by city rows, as plain strings in
 * one two-dimensional array, with country rows in alphabetical order by name. The table holds
 * names and codes only, no dialable digits. Nothing here reads or checks the table, so its meaning
 * rests on row order and on the fixed four-column layout; code that walks it must treat a row
 * marked 1 as belonging to the nearest row marked 0 above it, and reordering rows would move
 * cities under the wrong country.
 */
package com.mitaria.conferencecaller.model;

/**
 * Has no constructor or methods; the table is an instance field, so each new InterCallNumbers
 * builds a fresh array from the initializer, and because the field is public and not final, a
 * caller can replace it or change its rows.
 */
public class InterCallNumbers {


    /**
     * Each row has four strings: a display name, a marker of 0 for a country or 1 for a city under
     * it, a lowercase underscore-joined name, and a two-letter uppercase code, with city rows
     * leaving the last two empty. For example, index 0 is Argentina with no cities, index 1
     * Australia, indexes 2 and 3 Melbourne and Sydney, index 4 Austria and index 5 Vienna. Names
     * repeat, as in the two United Kingdom city rows, and China Domestic 2 and Virgin Islands
     * (USA) have an empty code, so neither name nor code is a unique key; the marker is text, so
     * compare or parse it as a string.
     */
    public String[][] ICPhoneNumbers = {

            {"Argentina", "0", "argentina", "AR"},

            {"Australia", "0", "australia", "AU"},
                {"Melbourne", "1", "", ""},
                {"Sydney", "1", "", ""},

            {"Austria", "0", "austria", "AT"},
                {"Vienna", "1", "", ""},

            {"Bahamas", "0", "bahamas", "BS"},

            {"Bahrain", "0", "bahrain", "BH"},

            {"Barbados", "0", "barbados", "BB"},

            {"Belarus", "0", "belarus", "BY"},

            {"Belgium", "0", "belgium", "BE"},
                {"Brussels", "1", "", ""},

            {"Bermuda", "0", "bermuda", "BM"},

            {"Brazil", "0", "brazil", "BR"},

            {"Bulgaria", "0", "bulgaria", "BG"},

            {"Chile", "0", "chile", "CL"},

            {"China Domestic 1", "0", "china", "CN"},
            {"China Domestic 2", "0", "china", ""},

            {"Colombia", "0", "colombia", "CO"},

            {"Costa Rica", "0", "costa_rica", "CR"},

            {"Croatia", "0", "croatia", "HR"},

            {"Czech Republic", "0", "czech_republic", "CZ"},
                {"Prague", "1", "", ""},

            {"Denmark", "0", "denmark", "DK"},
                {"Copenhagen", "1", "", ""},

            {"Dominican Republic", "0", "dominican_republic", "DO"},

            {"Ecuador", "0", "ecuador", "EC"},

            {"El Salvador", "0", "el_salvador", "SV"},

            {"Estonia", "0", "estonia", "EE"},
                {"Tallinn", "1", "", ""},

            {"Finland", "0", "finland", "FI"},
                {"Helsinki", "1", "", ""},

            {"France", "0", "france", "FR"},
                {"Paris", "1", "", ""},

            {"Germany", "0", "germany", "DE"},
                {"Frankfurt", "1", "", ""},

            {"Greece", "0", "greece", "GR"},

            {"Guam", "0", "guam", "GU"},

            {"Guyana", "0", "guyana", "GY"},

            {"Hong Kong", "0", "hong_kong", "HK"},
                {"Hong Kong", "1", "", ""},

            {"Hungary", "0", "hungary", "HU"},
                {"Budapest", "1", "", ""},

            {"Iceland", "0", "iceland", "IS"},

            {"India", "0", "india", "IN"},
                {"*BSNL & MTNL ONLY*", "1", "", ""},
                {"Bangalore", "1", "", ""},
                {"Chennai", "1", "", ""},
                {"Mumbai", "1", "", ""},
                {"New Delhi", "1", "", ""},

            {"Indonesia", "0", "indonesia", "ID"},

            {"Ireland", "0", "ireland", "IE"},
                {"Dublin", "1", "", ""},

            {"Israel", "0", "israel", "IL"},

            {"Italy", "0", "italy", "IT"},
                {"Milan", "1", "", ""},

            {"Jamaica", "0", "jamaica", "JM"},

            {"Japan", "0", "japan", "JP"},
                {"Tokyo", "1", "", ""},

            {"Kazakhstan", "0", "kazakhstan", "KZ"},

            {"Latvia", "0", "latvia", "LV"},
                {"Riga", "1", "", ""},

            {"Lithuania", "0", "lithuania", "LT"},
                {"Vilnius", "1", "", ""},

            {"Luxembourg", "0", "luxembourg", "LU"},
                {"Luxembourg", "1", "", ""},

            {"Macau", "0", "macau", "MO"},

            {"Malaysia", "0", "malaysia", "MY"},
                {"Kuala Lumpur", "1", "", ""},

            {"Malta", "0", "malta", "MT"},

            {"Mexico", "0", "mexico", "MX"},
                {"Mexico", "1", "", ""},

            {"Monaco", "0", "monaco", "MC"},

            {"Netherlands", "0", "netherlands", "NL"},
                {"Amsterdam", "1", "", ""},

            {"New Zealand", "0", "new_zealand", "NZ"},
                {"Auckland", "1", "", ""},

            {"Nicaragua", "0", "nicaragua", "NI"},

            {"Norway", "0", "norway", "NO"},
                {"Oslo", "1", "", ""},

            {"Panama", "0", "panama", "PA"},

            {"Peru", "0", "peru", "PE"},

            {"Philippines", "0", "philippines", "PH"},

            {"Poland", "0", "poland", "PL"},
                {"Warsaw", "1", "", ""},

            {"Portugal", "0", "portugal", "PT"},

            {"Puerto Rico", "0", "puerto_rico", "PR"},

            {"Romania", "0", "romania", "RO"},
                {"Bucharest", "1", "", ""},

            {"Russia", "0", "russia", "RU"},
                {"Moscow", "1", "", ""},

            {"Saint Kitts & Nevis Anguilla", "0", "saint_kitts_and_nevis", "KN"},

            {"Saudi Arabia", "0", "saudi_arabia", "SA"},

            {"Singapore", "0", "singapore", "SG"},
                {"Singapore", "1", "", ""},

            {"Slovak Republic", "0", "slovakia", "SK"},

            {"Slovenia", "0", "slovenia", "SI"},
                {"Ljubljana", "1", "", ""},

            {"South Africa", "0", "south_africa", "ZA"},

            {"South Korea", "0", "korea_south", "KR"},
                {"Seoul", "1", "", ""},

            {"Spain", "0", "spain", "ES"},
                {"Madrid", "1", "", ""},

            {"Sri Lanka", "0", "sri_lanka", "LK"},

            {"Sweden", "0", "sweden", "SE"},
                {"Stockholm", "1", "", ""},

            {"Switzerland", "0", "switzerland", "CH"},
                {"Geneva", "1", "", ""},
                {"Zurich", "1", "", ""},

            {"Taiwan", "0", "taiwan", "TW"},

            {"Thailand", "0", "thailand", "TH"},

            {"Trinidad and Tobago", "0", "trinidad_and_tobago", "TT"},

            {"Turkey", "0", "turkey", "TR"},

            {"Ukraine", "0", "ukraine", "UA"},

            {"United Arab Emirates", "0", "united_arab_emirates", "AE"},

            {"United Kingdom", "0", "united_kingdom", "GB"},
                {"United Kingdom", "1", "", ""},
                {"United Kingdom", "1", "", ""},

            {"United States", "0", "united_states", "US"},
                {"United States", "1", "", ""},

            {"Uruguay", "0", "uruguay", "UY"},

            {"Venezuela", "0", "venezuela", "VE"},

            {"Viet Nam", "0", "vietnam", "VN"},

            {"Virgin Islands (USA)", "0", "virgin_islands", ""},
    };
}
