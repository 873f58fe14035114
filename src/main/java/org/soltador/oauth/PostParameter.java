/*
 * A name and value pair for a request, where the int and long constructors store the number as its
 * decimal string. compareTo orders pairs by name and then, for equal names, by value, so a list of
 * parameters sorts into one fixed order.
 */
package org.soltador.oauth;

/**
 * 请求参数(名=值), 按名称再按值排序(OAuth签名要求参数有序)
 */
public class PostParameter implements Comparable<PostParameter> {
    public String name;
    public String value;

    public PostParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The number is kept as text, so ordering compares characters: "10" sorts before "9".
     */
    public PostParameter(String name, int value) {
        this.name = name;
        this.value = String.valueOf(value);
    }

    public PostParameter(String name, long value) {
        this.name = name;
        this.value = String.valueOf(value);
    }

    @Override
    public int compareTo(PostParameter that) {
        // String.compareTo is case sensitive and compares UTF-16 code units, so "Name" sorts
        // before "name".
        int compared = name.compareTo(that.name);
        if (0 == compared) {
            compared = value.compareTo(that.value);
        }
        return compared;
    }
}
