/*
 * Evaluates arithmetic formulas with the JEP parser, taking variable values from a map and storing
 * results rounded to at most two decimals back into it. workOutMap extracts the formula's names
 * with formatExpression, skips the formula when any is absent, coerces those values to Double,
 * builds a JEP holding every map entry, then parses and evaluates. Parse failures surface as
 * RuntimeException.
 */
package com.bm.framework.util;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

public class ExpressionUtil {

    private static void workOutKey(JEP jep, Map map, String formulaExpr, String evaluate) {
        map.put(evaluate, workOutSingle(jep, formulaExpr));
    }

    /**
     * An empty or null expression counts as satisfied; otherwise a result above zero is true, so 0
     * and negatives are false.
     */
    public static boolean workOutBool(JEP jep, String expression) {
        if (StringUtils.isEmpty(expression)) {
            return true;
        }

        return workOutSingle(jep, expression) > 0;
    }

    private static Double workOutSingle(JEP jep, String expression) {

        try {
            Node parse = jep.parse(expression);
            Object result = jep.evaluate(parse);
            // Rounds to at most two decimals; for 3.14159 the text is "3.14". The text is formatted
            // in Locale.US, whose grouping commas are stripped.
            String formatNumber = formatNumber(2, Double.parseDouble(result.toString()));
            return Double.parseDouble(formatNumber);
        } catch (ParseException | NullPointerException e) {
            throw new RuntimeException("公式表达式解析失败", e);
        }
    }

    private static String formatNumber(int maxFractionDigits, Number num) {
        NumberFormat nbf = NumberFormat.getInstance(Locale.US);
        nbf.setMaximumFractionDigits(maxFractionDigits); //最多保留指定位数的小数
        return nbf.format(num).replaceAll(",", "");
    }

    private static JEP getJEP(Map param) {
        JEP jep = new JEP();
        Set<Map.Entry> set = param.entrySet();
        // Every map entry becomes a variable, not only the formula's names, with its key turned to
        // text.
        for (Map.Entry entry : set) {
            Object entryValue = entry.getValue();
            String entryKey = entry.getKey().toString();
            jep.addVariable(entryKey, entryValue);
        }
        return jep;
    }

    public static void workOutMap(Map map, String formulaExpr, String evaluate) {
        List<String> formatExpression = formatExpression(formulaExpr);
        // Only keys are checked, so a name mapped to null still proceeds.
        if (!map.keySet().containsAll(formatExpression)) {
            return; //数据不全时直接退出计算
        }
        for (String field : formatExpression) {
            // Overwrites the map in place: values MapUtils cannot read as a number, including
            // null, become 0.0, and text such as "5" becomes 5.0.
            map.put(field, MapUtils.getDouble(map, field, 0.0));
        }

        JEP jep = getJEP(map);
        workOutKey(jep, map, formulaExpr, evaluate);
    }

    public static List<String> formatExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return Collections.emptyList();
        }
        // Digits, dots, operators, brackets and spaces become separators, so "a * 2+b1" yields a, b;
        // digits inside a name split it too.
        final String[] fieldArray = expression.replaceAll("[.0-9\\+\\-\\*/\\(\\)\\s]", ",").split(",");
        List<String> fieldList = Arrays.asList(fieldArray);
        return fieldList.stream().filter(field -> StringUtils.isNotBlank(field)).collect(Collectors.toList());
    }

    public static Set<String> formatExpressionList(List<String> expression) {
        // Union of the names across all expressions; the set drops duplicates, so ["a+b", "b*c"]
        // gives a, b, c.
        return expression.stream().map(exp -> formatExpression(exp))
                .collect(HashSet::new, (set1, set2) -> set1.addAll(set2), Set::addAll);
    }


}
