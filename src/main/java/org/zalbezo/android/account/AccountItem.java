package org.zalbezo.android.account;

import java.util.HashMap;

/**
 * One account row as a map from column name to value. The constants below are the keys and match
 * the cursor column names used to fill it. AccountFragment stores _ID as a Long and the other
 * fields as strings.
 */
public class AccountItem extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    // ID
    public static final String _ID = "_id";
    // Название
    public static final String NAME = "name";
    // Дата последнего изменения
    public static final String DATE = "date";
    // ID пользователя, от которого была последняя запись
    public static final String PUBLIC_ID = "publicid";
    // Описание счета
    public static final String DESCRIPTION = "description";
    // Валюта
    // {@link Currency}
    public static final String CURRENCY = "currency";
    // Является ли валюта валютой по умолчанию
    public static final String CURRENCY_DEFAULT = "currencydefault";
    // Код иконки
    public static final String ICON = "icon";
    // Тип строки
    public static final String S_TYPE = "stype";
    // Сумма
    public static final String SUM = "sum";
    // Баланс
    public static final String TOTAL = "total";
    // Порядок
    public static final String SORT = "sort";
    // Версия записи
    public static final String VERSION = "version";
    // Внешний id
    public static final String EXTERNAL_ID = "external_id";
    // Закрыт
    public static final String IS_CLOSE = "isclose";


}
