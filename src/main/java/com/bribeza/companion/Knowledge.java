/*
 * Holds a fixed, in-code set of Chinese reference notes on building game add-on projects and their
 * Python scripts. Each note is an Entry with a title, a tag, a one-line summary and a multi-line
 * body. all() builds a fresh list on every call and adds the eight entries in a fixed order, so a
 * caller that changes the returned list does not affect later calls.
 */
package com.bribeza.companion;

import java.util.ArrayList;
import java.util.List;

public final class Knowledge {
    /**
     * The private constructor and the final class leave all() as the only way in, because nothing
     * can create or extend this holder.
     */
    private Knowledge() {}

    /**
     * There is no caching: each call creates a new ArrayList and new Entry objects. The order of
     * the add calls below is the order of the returned list, so a new entry goes in as another
     * out.add before the return.
     */
    public static List<Entry> all() {
        List<Entry> out = new ArrayList<Entry>();
        // Bodies are Java string literals, so \n breaks a line and \n\n leaves a blank line
        // between sections. Quotes inside sample code need a backslash. The tag argument, here
        // "入门", is shared by several entries: this list uses four distinct tags.
        out.add(new Entry(
            "工程目录结构",
            "入门",
            "行为包与资源包的固定目录约定，脚本放在行为包的脚本目录里。",
            "Addon 工程：\n" +
            "behavior_packs/<包名>/manifest.json、entities/、netease_items/、netease_blocks/、recipes/\n" +
            "behavior_packs/<包名>/<脚本目录>/__init__.py、modMain.py\n" +
            "resource_packs/<包名>/manifest.json、textures/、texts/、ui/、netease_items_res/\n\n" +
            "要点：\n" +
            "1. 两个包各自需要 manifest.json，UUID 不能重复。\n" +
            "2. 脚本目录必须有 __init__.py 与 modMain.py，后者必须在目录根。\n" +
            "3. 实体 JSON 必须在 entities/，物品客户端配置在 netease_items_res/。\n" +
            "4. 包名用英文小写加下划线，避免中文与空格。"
        ));
        // The sample names here, the namespace "sample_mod" and the "server"/"client" system
        // names, reappear in the later entries on RegisterSystem paths and cross-side events.
        // Renaming them in one entry means renaming them in all of them to keep the samples
        // consistent.
        out.add(new Entry(
            "modMain 入口",
            "脚本",
            "用 @Mod.Binding 绑定类，在 InitServer / InitClient 中注册系统。",
            "# -*- coding: utf-8 -*-\n" +
            "from mod.common.mod import Mod\n" +
            "import mod.server.extraServerApi as serverApi\n" +
            "import mod.client.extraClientApi as clientApi\n\n" +
            "@Mod.Binding(name=\"sample_mod\", version=\"1.0.0\")\n" +
            "class SampleMod(object):\n" +
            "    @Mod.InitServer()\n" +
            "    def onServerInit(self):\n" +
            "        serverApi.RegisterSystem(\"sample_mod\", \"server\", \"modServer.SampleServerSystem\")\n\n" +
            "    @Mod.InitClient()\n" +
            "    def onClientInit(self):\n" +
            "        clientApi.RegisterSystem(\"sample_mod\", \"client\", \"modClient.SampleClientSystem\")\n\n" +
            "类名方法名可自定义，加载器识别的是装饰器。旧模板可能是 from common.mod import Mod。"
        ));
        out.add(new Entry(
            "RegisterSystem 路径规则",
            "脚本",
            "第三个参数是从脚本目录根开始的 Python import 路径，不是文件路径。",
            "RegisterSystem(命名空间, 系统名, \"模块.类名\")\n\n" +
            "脚本目录/ modServer.py -> \"modServer.SampleServerSystem\"\n" +
            "脚本目录/feature/combat.py -> \"feature.combat.CombatSystem\"\n\n" +
            "写错不会报编译错误，只会在运行时静默失效。\n" +
            "多级目录记得每层都有 __init__.py。\n" +
            "系统类要继承 GetServerSystemCls() 返回的基类。"
        ));
        out.add(new Entry(
            "事件监听",
            "脚本",
            "引擎事件用引擎命名空间监听，回调参数以事件文档为准。",
            "mcNamespace = serverApi.GetEngineNamespace()\n" +
            "mcSystemName = serverApi.GetEngineSystemName()\n" +
            "self.ListenForEvent(mcNamespace, mcSystemName,\n" +
            "                    \"PlayerAttackEntityEvent\", self, self.onAttack)\n\n" +
            "def onAttack(self, args={}):\n" +
            "    playerId = args.get(\"playerId\")\n" +
            "    victimId = args.get(\"victimId\")\n\n" +
            "回调必须是系统实例上的方法；参数名不要猜，按当前版本文档来。\n" +
            "高频事件里避免重计算与频繁发包。"
        ));
        out.add(new Entry(
            "跨端通信",
            "脚本",
            "服务端权威、客户端表现；关键数据在服务端二次校验。",
            "服务端发客户端：\n" +
            "self.NotifyToClient(playerId, \"sample_tip\", {\"text\": \"完成\"})\n" +
            "self.BroadcastToAllClient(\"sample_refresh\", {\"stage\": 2})\n\n" +
            "客户端收：\n" +
            "self.ListenForEvent(\"sample_mod\", \"server\", \"sample_tip\", self, self.onTip)\n\n" +
            "客户端发服务端：\n" +
            "self.NotifyToServer(\"sample_buy\", {\"item\": \"sample:ruby\", \"count\": 1})\n" +
            "服务端监听 \"sample_mod\", \"client\"，并对价格、数量做复核。\n\n" +
            "只传基础类型，避免每 tick 广播。"
        ));
        out.add(new Entry(
            "自定义物品双份配置",
            "内容",
            "行为包定义属性，资源包定义图标与显示，identifier 必须一致。",
            "行为包 netease_items/ruby.json：\n" +
            "{\n" +
            "  \"format_version\": \"1.10\",\n" +
            "  \"minecraft:item\": {\n" +
            "    \"description\": { \"identifier\": \"sample:ruby\", \"category\": \"Items\" },\n" +
            "    \"components\": { \"minecraft:icon\": \"sample_ruby\", \"minecraft:max_stack_size\": 64 }\n" +
            "  }\n" +
            "}\n\n" +
            "资源包 netease_items_res/ruby.json 用同样的 identifier，只保留 description 与 icon。\n" +
            "语言：texts/zh_CN.lang -> item.sample:ruby=红宝石\n" +
            "贴图：textures/items/sample_ruby.png，16x16 或 32x32。"
        ));
        out.add(new Entry(
            "Python 2.7 约束",
            "脚本",
            "含中文必须声明 coding，禁用 f-string、类型注解、async/await。",
            "首行： # -*- coding: utf-8 -*-\n\n" +
            "禁用：\n" +
            "f\"...\"、def f(x: int) -> str:、async/await、nonlocal。\n\n" +
            "建议：\n" +
            "print(\"...\") 带括号；class Foo(object): 新式类；\n" +
            "大范围循环用 xrange；避免写 try/except 掩盖接口返回值。\n\n" +
            "调试：print(\"[SAMPLE] ...\") 打日志，在开发包命令窗口过滤前缀。"
        ));
        // The summary promises 8 checks and the body lists eight numbered items, so keep the count
        // in the summary in step with the list when editing either one.
        out.add(new Entry(
            "高频踩坑清单",
            "排错",
            "内容不生效时按这 8 条排查，通常能定位到大部分问题。",
            "1. 目录放错：实体必须在 entities/，物品客户端配置在 netease_items_res/。\n" +
            "2. 脚本目录缺 __init__.py。\n" +
            "3. modMain.py 不在脚本目录根。\n" +
            "4. RegisterSystem 类路径写错（应为 import 路径）。\n" +
            "5. 两个包 UUID 重复。\n" +
            "6. 行为包/资源包 identifier 不一致。\n" +
            "7. minecraft:icon 填的是贴图短名，且图片要放在约定目录。\n" +
            "8. 用了 Python 3 语法，或中文文件缺 coding 声明。\n\n" +
            "改完不生效时，清理游戏目录下 add_ons/behavior_packs/resource_packs 再启动。"
        ));
        // The list is a plain mutable ArrayList owned by the caller.
        return out;
    }

    /**
     * An immutable value holder whose public final fields are read directly, with no getters.
     */
    public static class Entry {
        public final String title;
        public final String tag;
        public final String summary;
        public final String body;

        /**
         * The constructor is package-private, so only code in this package can create entries. It
         * has no null checks, so a field is null if null is passed.
         */
        Entry(String title, String tag, String summary, String body) {
            this.title = title;
            this.tag = tag;
            this.summary = summary;
            this.body = body;
        }
    }
}
