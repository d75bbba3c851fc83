/*
 * Tests the bean, enum and collection helpers without a web context: nested enums and beans supply
 * the inputs, and each test checks one group of helpers. The groups are bean-to-map conversion and
 * JSON diffs, enum wrapping, lookup and merging, generated description fields and stream reading,
 * and object copying, list folding and select items. Only the diff check starts a Spring context,
 * registering the pkg-scanning CompareApp together with Contract; everything else calls static
 * helpers directly.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.baomidou.mybatisplus.core.enums.IEnum;
import com.bm.app.Color;
import com.bm.app.OrderStatus;
import com.bm.framework.annotation.PublicDict;
import com.bm.framework.basic.bean.BeanUtils;
import com.bm.framework.basic.bean.SuperCompare;
import com.bm.framework.basic.pkg;
import com.bm.framework.beans.EnumWrapper;
import com.bm.framework.mybatis.EnumValueUtil;
import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.mybatis.IEnumLocaleDesc;
import com.bm.framework.mybatis.IEnumObject;
import com.bm.framework.mybatis.IEnumValue;
import com.bm.framework.util.SelectItemVO;
import com.bm.framework.util.bean.BeanCompareDiffVO;
import com.bm.framework.util.bean.BeanFieldDesc;
import com.bm.framework.util.enmu.BCHelper;
import com.bm.framework.util.enmu.EnumDesUtil;
import com.bm.framework.util.list.CollectionOperator;
import com.bm.framework.util.list.ConvertObjectUtil;
import com.bm.framework.util.list.EnumOperator;
import com.bm.framework.util.list.ListUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

public class BeanAndEnumUtilTest {

    /**
     * Implements both a plain and a locale-aware description. getValue is a plain method here, and
     * the select-item check reads it through a method reference.
     */
    public enum Level implements IEnumDesc, IEnumLocaleDesc {
        LOW(1, "低", "low"), HIGH(2, "高", "high");

        final int value;
        final String desc;
        final String en;

        Level(int value, String desc, String en) {
            this.value = value;
            this.desc = desc;
            this.en = en;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        @Override
        public String getDesc(Locale locale) {
            // Compares languages only, so Locale.US also yields the English text, while any
            // non-English locale gets the Chinese one.
            return Locale.ENGLISH.getLanguage().equals(locale.getLanguage()) ? en : desc;
        }
    }

    /**
     * C is listed before A. The copy test expects Level.HIGH, whose value is 2, to become Grade.A,
     * whose value is also 2; no names match across the two enums.
     */
    public enum Grade {
        C(1), A(2);

        final int value;

        Grade(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values are ordinal plus one, so P1 is 1 and P2 is 2. These are what the tests expect as the
     * wrapper's code and as the halves of merge16.
     */
    public enum Priority implements IEnum<Integer> {
        P1, P2;

        @Override
        public Integer getValue() {
            return ordinal() + 1;
        }
    }

    /**
     * Values 10 and 20 match those of OrderStatus, so lookups across the two enums can be checked.
     */
    public enum Status implements IEnumValue {
        OPEN(10), DONE(20);

        final int value;

        Status(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * Each city's getObject is a Grade. The grouping check expects BJ and TJ under A and SH under
     * C.
     */
    public enum City implements IEnumObject, IEnumDesc {
        BJ("北京", Grade.A), SH("上海", Grade.C), TJ("天津", Grade.A);

        final String desc;
        final Grade grade;

        City(String desc, Grade grade) {
            this.desc = desc;
            this.grade = grade;
        }

        @Override
        public Enum getObject() {
            return grade;
        }

        @Override
        public String getDesc() {
            return desc;
        }
    }

    /**
     * GOLD overrides getDesc in a constant body, which gives it an anonymous subclass. Its
     * description is the locale's language plus -gold, such as en-gold for Locale.ENGLISH.
     */
    @PublicDict(descr = "档位", dataSource = "tiers")
    public enum Tier implements IEnumLocaleDesc {
        GOLD {
            @Override
            public String getDesc(Locale locale) {
                return locale.getLanguage() + "-gold";
            }
        }
    }

    /**
     * Holds a Tier, so the generated-field check covers an enum whose constant has its own body.
     */
    @Data
    public static class Member {
        private Tier tier;
    }

    /**
     * Only fields with BeanFieldDesc appear in the diff, in declaration order.
     */
    @Data
    public static class Contract extends SuperCompare {
        @BeanFieldDesc(desc = "名称")
        private String name;
        @BeanFieldDesc(desc = "有效")
        private Boolean isActive;
        @BeanFieldDesc(desc = "级别")
        private Level level;
        @BeanFieldDesc(desc = "签订日")
        private Date signedAt;
        /**
         * valueProvider names amountText, and the expected diff shows 5元 and 6元 from that method
         * instead of the raw numbers.
         */
        @BeanFieldDesc(desc = "金额", valueProvider = "amountText")
        private Integer amount;
        /**
         * Has no BeanFieldDesc, so it is missing from the diff even though the two JSON inputs
         * differ here.
         */
        private String note;

        /**
         * The accessors are named getActive and setActive, so bean properties and the JSON key
         * call this field active, while the diff reports the field name isActive.
         */
        public Boolean getActive() {
            return isActive;
        }

        public void setActive(Boolean active) {
            isActive = active;
        }

        public String amountText() {
            return amount + "元";
        }

        @Override
        protected void setProvider(SuperCompare provider) {
        }
    }

    /**
     * Scans the package of the pkg marker class; the diff check registers this class together with
     * Contract before refresh.
     */
    @Configuration
    @ComponentScan(basePackageClasses = pkg.class)
    static class CompareApp {
    }

    @Test
    public void beansBecomeMapsAndJsonDiffsDescribeTheirChanges() {
        Contract c = new Contract();
        c.setName("n");
        c.setLevel(Level.LOW);
        // The map keeps the null-valued properties active, amount and note, and leaves out
        // getClass.
        Map<String, Object> map = BeanUtils.transfomToMap(c);
        assertThat(map).containsEntry("name", "n").containsEntry("level", Level.LOW).containsKeys("active", "amount", "note").doesNotContainKey("class");
        // A null bean in the list maps to a null entry at the same position.
        assertThat(BeanUtils.transfomToMaps(Arrays.asList(c, null))).containsExactly(map, null);

        // Try-with-resources closes the context after the diff checks.
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.register(CompareApp.class, Contract.class);
            ctx.refresh();
            // The two JSON strings differ in every field. signedAt holds epoch milliseconds, which
            // the diff is expected to show as Dates flagged by dateFlag.
            String old = "{\"name\":\"a\",\"active\":true,\"level\":\"LOW\",\"signedAt\":1700000000000,\"amount\":5,\"note\":\"x\"}";
            String now = "{\"name\":\"b\",\"active\":false,\"level\":\"HIGH\",\"signedAt\":1800000000000,\"amount\":6,\"note\":\"y\"}";
            List<BeanCompareDiffVO> diff = BeanUtils.compareDiff(old, now, Contract.class);
            // Boolean values show as 是/否, the Level as its description, and amount through
            // amountText.
            assertThat(diff).extracting(BeanCompareDiffVO::getFieldName, BeanCompareDiffVO::getFieldDesc, BeanCompareDiffVO::getOldVal,
                    BeanCompareDiffVO::getNewVal, BeanCompareDiffVO::isDateFlag).containsExactly(
                    tuple("name", "名称", "a", "b", false), tuple("isActive", "有效", "是", "否", false), tuple("level", "级别", "低", "高", false),
                    tuple("signedAt", "签订日", new Date(1700000000000L), new Date(1800000000000L), true), tuple("amount", "金额", "5元", "6元", false));
            // The raw value keeps the enum constant itself, while the shown value is its
            // description.
            assertThat(diff.get(2).getRawNewVal()).isEqualTo(Level.HIGH);
            // Identical inputs give no diff. The true flag reports every described field even when
            // unchanged, five here, but a blank new JSON still gives an empty list.
            assertThat(BeanUtils.compareDiff(old, old, Contract.class)).isEmpty();
            assertThat(BeanUtils.compareDiff(old, old, Contract.class, true)).hasSize(5);
            assertThat(BeanUtils.compareDiff(old, " ", Contract.class, true)).isEmpty();
        }
    }

    @Test
    public void enumsAreWrappedLookedUpAndMerged() {
        // PAID is expected to wrap with code 20 from getValue, value from its name, both
        // descriptions, and descr and dataSource from PublicDict.
        EnumWrapper paid = new EnumWrapper(OrderStatus.PAID);
        assertThat(Arrays.asList(paid.getCode(), paid.getValue(), paid.getDesc(), paid.getEnDesc(), paid.getDescr(), paid.getDataSource()))
                .containsExactly(20, "PAID", "已支付", "paid", "订单状态", "orders");
        EnumWrapper green = new EnumWrapper(Color.GREEN);
        // An enum with neither the interfaces nor the annotation is expected to use its ordinal as
        // code (1 for GREEN), its name as description, and null for the rest.
        assertThat(Arrays.asList(green.getCode(), green.getDesc(), green.getEnDesc(), green.getDescr())).containsExactly(1, "GREEN", null, null);
        // With IEnum, the code is getValue, 2 for P2, rather than the ordinal 1.
        assertThat(new EnumWrapper(Priority.P2).getCode()).isEqualTo(2);
        EnumWrapper gold = new EnumWrapper(Tier.GOLD);
        // GOLD's class is the anonymous constant body, yet the annotation declared on Tier is
        // expected to be found.
        assertThat(Arrays.asList(gold.getDescr(), gold.getDataSource())).containsExactly("档位", "tiers");
        // valueOf matches by value: 20 gives DONE and an unknown 30 gives null. Passing another
        // enum uses that enum's value, so NEW's 10 gives OPEN and DONE's 20 gives PAID.
        assertThat(EnumValueUtil.valueOf(Status.class, 20)).isEqualTo(Status.DONE);
        assertThat(EnumValueUtil.valueOf(Status.class, 30)).isNull();
        assertThat(EnumValueUtil.valueOf(Status.class, OrderStatus.NEW)).isEqualTo(Status.OPEN);
        assertThat(EnumValueUtil.valueOf(OrderStatus.class, Status.DONE)).isEqualTo(OrderStatus.PAID);
        // merge16 is expected to put the first value in the high 16 bits and the second in the low
        // 16: (1 << 16) | 2 is 65538.
        assertThat(EnumOperator.merge16(Priority.P1, Priority.P2)).isEqualTo((1 << 16) | 2);
    }

    @Data
    public static class Shipment {
        private String code;
        private Level level;
    }

    @Test
    public void enumDescriptionsAreAddedAsGeneratedFields() throws Exception {
        Shipment s = new Shipment();
        s.setCode("S1");
        s.setLevel(Level.HIGH);
        // addEnumDes is expected to return an instance of a generated subclass of Shipment that
        // keeps the original values. It adds a public field levelName holding the description, 高
        // when no locale is given.
        Shipment described = EnumDesUtil.addEnumDes(s);
        assertThat(described.getClass()).isNotEqualTo(Shipment.class);
        assertThat(described.getClass().getSuperclass()).isEqualTo(Shipment.class);
        assertThat(described.getCode()).isEqualTo("S1");
        assertThat(described.getClass().getField("levelName").get(described)).isEqualTo("高");
        // With Locale.ENGLISH, the locale-aware getDesc supplies high.
        Shipment english = EnumDesUtil.addEnumDes(s, Locale.ENGLISH);
        assertThat(english.getClass().getField("levelName").get(english)).isEqualTo("high");
        Member m = new Member();
        m.setTier(Tier.GOLD);
        // Tier has only the locale-aware description, so tierName is expected to be en-gold.
        Member member = EnumDesUtil.addEnumDes(m, Locale.ENGLISH);
        assertThat(member.getClass().getField("tierName").get(member)).isEqualTo("en-gold");

        // The fixed seed makes the 100,000 bytes repeatable, and readStream must return every one
        // of them in order.
        byte[] data = new byte[100_000];
        new Random(1).nextBytes(data);
        assertThat(BCHelper.readStream(new ByteArrayInputStream(data))).isEqualTo(data);
    }

    /**
     * Source and Target share count and weight, while Target has name where Source has title, and
     * Grade where Source has Level.
     */
    @Data
    public static class Source {
        private String title;
        private Level level;
        private Integer count;
        private long weight;
    }

    @Data
    public static class Target {
        private String name;
        private Grade level;
        private Integer count;
        private long weight;
    }

    /**
     * Empty subclass, used to check that conversion into a subclass still fills the inherited
     * fields.
     */
    public static class Manager extends Target {
    }

    @Test
    public void objectsAreCopiedAndListsFolded() {
        Source s = new Source();
        s.setTitle("t");
        s.setLevel(Level.HIGH);
        s.setCount(3);
        s.setWeight(12L);
        // The rename map sends title to name, Level.HIGH converts to Grade.A, and count and weight
        // copy unchanged.
        Target t = ConvertObjectUtil.convertObjectUtil(s, Target.class, Collections.singletonMap("title", "name"), null);
        assertThat(Arrays.asList(t.getName(), t.getLevel(), t.getCount(), t.getWeight())).containsExactly("t", Grade.A, 3, 12L);
        assertThat(ConvertObjectUtil.convertObjectUtil(s, Manager.class, Collections.emptyMap(), null).getLevel()).isEqualTo(Grade.A);
        // The list form takes no rename map, so name stays null while the other fields copy.
        List<Target> ts = ConvertObjectUtil.convertObjectListUtil(Arrays.asList(s, s), Target.class);
        assertThat(ts).extracting(Target::getName, Target::getLevel, Target::getCount).containsExactly(tuple(null, Grade.A, 3), tuple(null, Grade.A, 3));
        // The enum is named by class name, and each constant name maps to its description.
        assertThat(ConvertObjectUtil.enumToNameDescMap(Level.class.getName())).containsOnly(entry("LOW", "低"), entry("HIGH", "高"));
        // Constants are grouped under the name of their getObject enum, each as a key/value map of
        // name and description, in declaration order.
        Map<String, List<Map<String, String>>> byGrade = ConvertObjectUtil.enumToNameEnumMap(City.class);
        assertThat(byGrade.get("A")).extracting(m -> m.get("key") + m.get("value")).containsExactly("BJ北京", "TJ天津");
        assertThat(byGrade.get("C")).extracting(m -> m.get("key")).containsExactly("SH");

        // Sums 0 to 99,999 with a curried folder: 99,999 × 100,000 / 2 = 4,999,950,000. That is
        // beyond int range, so the seed is 0L.
        List<Integer> numbers = IntStream.range(0, 100_000).boxed().collect(Collectors.toList());
        assertThat(ListUtil.foldLeft(0L, acc -> n -> acc + n, numbers)).isEqualTo(4_999_950_000L);
        // Keys come from the function and values are the elements themselves, so k7 maps to 7.
        assertThat(ListUtil.listToMap(numbers, n -> "k" + n)).hasSize(100_000).containsEntry("k7", 7);
        // The three-argument form also chooses the value, so title t maps to count 3.
        assertThat(ListUtil.listToMap(Arrays.asList(s), Source::getTitle, Source::getCount)).containsOnly(entry("t", 3));

        // Row values are strings, and the expected select item holds the Integer 5 for the id "5".
        Map<String, Object> row = new HashMap<>();
        row.put("id", "5");
        row.put("name", "five");
        assertThat(SelectItemVO.getSelectItemVOList(Collections.singletonList(row), "id", "name"))
                .extracting(SelectItemVO::getValue, SelectItemVO::getLabel).containsExactly(tuple(5, "five"));
        assertThat(SelectItemVO.getSelectItemVOList(Arrays.asList(Level.values()), Level::getValue, Level::getDesc))
                .extracting(SelectItemVO::getValue, SelectItemVO::getLabel).containsExactly(tuple(1, "低"), tuple(2, "高"));
        // A null value extractor gives an empty list rather than an exception.
        assertThat(SelectItemVO.getSelectItemVOList(Arrays.asList(Level.values()), null, Level::getDesc)).isEmpty();
        // ofSet drops the duplicate 2, and merge appends the second list after the first, in
        // order.
        assertThat(CollectionOperator.ofSet(1, 2, 2)).containsExactlyInAnyOrder(1, 2);
        assertThat(CollectionOperator.merge(new ArrayList<>(Arrays.asList(1)), Arrays.asList(2, 3))).containsExactly(1, 2, 3);
    }

    /**
     * Builds plain Map.Entry values for the containsOnly checks above.
     */
    static <K, V> Map.Entry<K, V> entry(K k, V v) {
        return new java.util.AbstractMap.SimpleEntry<>(k, v);
    }
}
