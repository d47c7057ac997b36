/*
 * Builds one static lookup from Chinese display text to Android string resource ids, so a piece of
 * literal UI text can be turned into the id of its resource. The table is a single public map
 * filled once, in a static initializer, when the class is first initialized. Callers read it with
 * the exact source text as the key and get back a boxed id, or null when that text was never
 * registered. Keys are compared by String equality, so spacing, full-width punctuation, arrow
 * symbols and embedded newlines must all match exactly.
 */
package com.callanex.streamlab;

import com.callanex.streamlab.next.R;

import java.util.HashMap;

/** Maps UI text to its string resource id. */
public abstract class UiStrings {
    /**
     * The final modifier fixes only the reference; the map's contents can still change through
     * put, and any such change would be seen by every reader. Values are boxed Integers, so a miss
     * yields null rather than 0, and unboxing that null into an int throws a NullPointerException.
     */
    public static final HashMap<String, Integer> labelMap = new HashMap<String, Integer>();

    static {
        // The static block runs once, during class initialization, so the table is fully populated
        // before the first read of labelMap can return. With HashMap's default capacity of 16 and
        // load factor 0.75, the 359 puts here pass thresholds 12, 24, 48, 96 and 192. The table
        // therefore doubles five times and ends at capacity 512, with a final threshold of 384.
        // These first keys are the short section headings of the settings screen.
        labelMap.put("设置", R.string.ui_df3d58c7d84b);
        labelMap.put("语言", R.string.ui_9f6fee1aba17);
        // This key and the later one with a full-width parenthesised suffix are separate entries
        // with separate ids, so a caller must pass the exact variant it displays.
        labelMap.put("跟随系统", R.string.ui_217cfe7db1e3);
        labelMap.put("播放列表与节目指南", R.string.ui_3afd63e3b05c);
        labelMap.put("播放设置", R.string.ui_1d3fb4d6f727);
        labelMap.put("外观与界面", R.string.ui_0359ec444072);
        labelMap.put("家长控制", R.string.ui_b2a5cf5cb5c3);
        labelMap.put("备份与还原", R.string.ui_78a3f7c9c00a);
        labelMap.put("诊断与关于", R.string.ui_5e2b0b3f20d6);
        // The names of sources and lists registered here are matched only as whole strings. "播放列表"
        // therefore does not resolve "添加播放列表" or "编辑播放列表"; each of those needs, and has, its own
        // entry further down.
        labelMap.put("播放列表", R.string.ui_2a0faab91dcf);
        labelMap.put("节目指南", R.string.ui_68cad0f9be0a);
        labelMap.put("频道列表", R.string.ui_95ad3bb41c3b);
        labelMap.put("频道与分组管理", R.string.ui_8116f4c97ff0);
        labelMap.put("颜色主题", R.string.ui_ddb3b7159fd2);
        labelMap.put("文字大小", R.string.ui_52826b6a046f);
        labelMap.put("界面缩放", R.string.ui_3a3ebd8ad659);
        labelMap.put("更新播放列表", R.string.ui_7f99070dbfb5);
        // The Latin letters inside a key are matched case-sensitively, so "更新epg数据" would miss
        // this entry.
        labelMap.put("更新EPG数据", R.string.ui_2707fc9a6529);
        labelMap.put("启动恢复上次播放", R.string.ui_8fc7c58a619b);
        labelMap.put("NVIDIA视频故障恢复", R.string.ui_2514d4a04bc7);
        labelMap.put("断流自动重连", R.string.ui_e1aa5edf6f1a);
        labelMap.put("上滑离开自动画中画", R.string.ui_ad3f08c4e873);
        labelMap.put("系统画中画权限", R.string.ui_b21d7d2650e7);
        labelMap.put("显示实时码率", R.string.ui_6781da7fc964);
        labelMap.put("播放与解码", R.string.ui_5fe60f17b52c);
        labelMap.put("画面比例", R.string.ui_5c6d39030a4a);
        labelMap.put("画质 / 音轨 / 字幕", R.string.ui_6ca23660e21b);
        labelMap.put("打开频道自动全屏", R.string.ui_e1f1488913f8);
        labelMap.put("播放手势", R.string.ui_994eb0211d86);
        labelMap.put("播放亮度跟随系统", R.string.ui_ae20a9fdeeb7);
        labelMap.put("网格 / 列表", R.string.ui_c85f6338bdf0);
        labelMap.put("排序", R.string.ui_a96c9a854190);
        labelMap.put("显示台标", R.string.ui_d95f6b141f27);
        labelMap.put("显示频道编号", R.string.ui_5530c8587e59);
        labelMap.put("显示EPG进度", R.string.ui_2e3249f9d88c);
        labelMap.put("恢复默认外观", R.string.ui_1ffb176f0f75);
        labelMap.put("启用家长控制", R.string.ui_f4eaa82addec);
        labelMap.put("修改家长PIN", R.string.ui_dc30f7afac02);
        labelMap.put("设置家长PIN", R.string.ui_105562afd264);
        labelMap.put("打开应用需要PIN", R.string.ui_70648d28fa12);
        labelMap.put("锁定设置", R.string.ui_be5ec3c62483);
        labelMap.put("隐藏被锁频道", R.string.ui_662b356c2934);
        labelMap.put("管理锁定的频道与分组", R.string.ui_687f4dbed97f);
        labelMap.put("立即重新锁定", R.string.ui_7fc687a18ce5);
        labelMap.put("导出备份", R.string.ui_e9d3dd690a4e);
        labelMap.put("从文件还原", R.string.ui_379c6ccdf9b2);
        labelMap.put("上次退出记录", R.string.ui_6516b9b95046);
        labelMap.put("播放与投屏诊断", R.string.ui_ce41194e50c7);
        labelMap.put("台标诊断", R.string.ui_4775cfc797c4);
        labelMap.put("清除最近观看", R.string.ui_fb3be64aea17);
        labelMap.put("清空收藏夹", R.string.ui_d0748b6ffa9f);
        labelMap.put("开源许可", R.string.ui_038ad816c53f);
        labelMap.put("功能支持说明", R.string.ui_d11e49afdc06);
        labelMap.put("关于StreamLab", R.string.ui_fa8f0205c6c4);
        // Status words for on/off toggles come next. Each word has its own entry, and none of them
        // is built from another.
        labelMap.put("已启用", R.string.ui_dfb802238b38);
        labelMap.put("未启用", R.string.ui_f95ea7f4c063);
        labelMap.put("当前使用", R.string.ui_5ddff4afab27);
        // Seven text-size steps, from "非常小" to "巨大", are registered in ascending order. HashMap
        // keeps no insertion order, so iterating labelMap will not give that order back.
        labelMap.put("非常小", R.string.ui_40ed841650eb);
        labelMap.put("小", R.string.ui_6a7339bb7597);
        labelMap.put("正常", R.string.ui_296de0e31f8c);
        labelMap.put("中等", R.string.ui_c7092c51fdcf);
        labelMap.put("大", R.string.ui_7d4ca7f48eff);
        labelMap.put("超大", R.string.ui_619e4b185f8a);
        labelMap.put("巨大", R.string.ui_8a63274ae9d3);
        // The theme keys use full-width parentheses (U+FF08/U+FF09). Text written with ASCII "("
        // and ")" would not match these entries.
        labelMap.put("跟随系统（自动）", R.string.ui_aac4752d6b06);
        labelMap.put("经典深色", R.string.ui_cc06ea019e6b);
        labelMap.put("纯黑", R.string.ui_089fb48d4419);
        labelMap.put("珍珠白（固定浅色）", R.string.ui_5e0564899ea4);
        labelMap.put("深海蓝", R.string.ui_d8a88bb92181);
        labelMap.put("森林绿", R.string.ui_8aabd7b54bd1);
        labelMap.put("暮光紫", R.string.ui_435b17d579d0);
        labelMap.put("暖咖棕", R.string.ui_f8b101fb5413);
        labelMap.put("柔沙米白", R.string.ui_4782f7405857);
        labelMap.put("冰川浅蓝", R.string.ui_03907799ab4e);
        // "确定" and "确认" are different keys with different ids, even though both serve as confirm
        // labels. Likewise "关闭" and "关闭设置" resolve on their own.
        labelMap.put("取消", R.string.ui_2cd0f3be8738);
        labelMap.put("确定", R.string.ui_fac2a67ad878);
        labelMap.put("确认", R.string.ui_36f33adaf094);
        labelMap.put("保存", R.string.ui_a3030bf8f16d);
        labelMap.put("返回", R.string.ui_572cf45ba436);
        labelMap.put("关闭", R.string.ui_3fd47edce45b);
        labelMap.put("删除", R.string.ui_2f9daa828907);
        labelMap.put("复制", R.string.ui_63d90d977348);
        labelMap.put("恢复", R.string.ui_e0534b8a4e46);
        labelMap.put("更新", R.string.ui_3055a035f0eb);
        labelMap.put("添加", R.string.ui_7a8a11ead507);
        labelMap.put("播放", R.string.ui_c3396195e91c);
        labelMap.put("暂停", R.string.ui_8d12fc0d4eb2);
        labelMap.put("上一台", R.string.ui_7f1e34c18615);
        labelMap.put("下一台", R.string.ui_4461cf73f016);
        labelMap.put("详情", R.string.ui_979a332955c8);
        labelMap.put("收藏", R.string.ui_60a53514eb92);
        labelMap.put("投屏", R.string.ui_f842e7a37fd8);
        labelMap.put("全屏", R.string.ui_22ea3f47fee8);
        labelMap.put("比例", R.string.ui_82a59f3d1c16);
        labelMap.put("更多", R.string.ui_38844b135cf7);
        labelMap.put("所有频道", R.string.ui_1c168587f13e);
        labelMap.put("最近观看", R.string.ui_619f6e9056c9);
        labelMap.put("收藏夹", R.string.ui_796d20e91588);
        // These entries point at resources with readable names instead of the ui_ prefix plus hex
        // suffix. Lookup does not care about the naming scheme, because only the key text is
        // compared.
        labelMap.put("桌面分组显示", R.string.ui_home_groups_1);
        labelMap.put("逐个选择首页要显示的分组", R.string.ui_home_groups_2);
        // A full sentence used as a key has to match to the last character, including the
        // full-width comma, semicolon and closing "。". Editing the wording of the displayed text
        // without also editing this key makes the lookup return null.
        labelMap.put("仅控制首页分组入口，不隐藏频道或清除收藏；所有频道入口始终显示。", R.string.ui_home_groups_3);
        labelMap.put("显示在首页", R.string.ui_home_groups_4);
        labelMap.put("搜索频道", R.string.ui_1f127d7ece1d);
        labelMap.put("搜索", R.string.ui_44ce7ae909bb);
        labelMap.put("清除", R.string.ui_bce2377283c2);
        labelMap.put("新建 M3U 播放列表", R.string.ui_e8d0efb9aa4e);
        labelMap.put("编辑播放列表", R.string.ui_220cbd88a39a);
        labelMap.put("播放列表名称", R.string.ui_e6b851fef613);
        labelMap.put("本地文件", R.string.ui_57e88a43ef2b);
        labelMap.put("附加本地文件", R.string.ui_883e14b0876e);
        labelMap.put("高级设置", R.string.ui_44455611b910);
        // The ASCII space before "User-Agent" and its hyphen are part of the key. "默认User-Agent"
        // without the space is a different string.
        labelMap.put("默认 User-Agent", R.string.ui_5304848e614b);
        labelMap.put("自动更新周期", R.string.ui_89114037102e);
        labelMap.put("手动", R.string.ui_962f41ef825b);
        labelMap.put("每天", R.string.ui_eea1694c235b);
        labelMap.put("每周", R.string.ui_92845d3b531d);
        labelMap.put("自动", R.string.ui_7eb336e42cb5);
        labelMap.put("画中画", R.string.ui_850875a7534d);
        labelMap.put("返回频道", R.string.ui_fb6b146873f8);
        labelMap.put("横竖屏旋转", R.string.ui_a3ea2def1cb3);
        labelMap.put("投屏到电视", R.string.ui_9f93292de75a);
        labelMap.put("功能菜单", R.string.ui_df081a165c70);
        labelMap.put("节目信息", R.string.ui_ce3e047764d6);
        labelMap.put("收藏频道", R.string.ui_639178edf4a2);
        labelMap.put("取消收藏", R.string.ui_dca60869e7d2);
        labelMap.put("关闭字幕", R.string.ui_b479f4bb3ff0);
        labelMap.put("自动选择", R.string.ui_db9773faa309);
        labelMap.put("关闭设置", R.string.ui_77b17fc4a52a);
        labelMap.put("返回上一级", R.string.ui_2bab713fde4e);
        labelMap.put("解密", R.string.ui_eb1f96309713);
        labelMap.put("导出", R.string.ui_76420433f22d);
        labelMap.put("重试", R.string.ui_b8784c8dd563);
        labelMap.put("停止投屏", R.string.ui_b8ac3f9271d9);
        labelMap.put("上一页", R.string.ui_c9b9ae7a6144);
        labelMap.put("下一页", R.string.ui_8a8542f69648);
        labelMap.put("刷新", R.string.ui_aee887434131);
        labelMap.put("立即更新", R.string.ui_12487befb4ba);
        // These summary lines are the subtitles for the section headings registered at the top.
        // They list items with the ideographic enumeration comma "、", which is not interchangeable
        // with "," or "，".
        labelMap.put("来源管理、更新、频道与分组", R.string.ui_09f81b284525);
        labelMap.put("解码、画面比例、音轨与手势", R.string.ui_87f9d66fe48b);
        labelMap.put("主题、文字大小、界面缩放", R.string.ui_e2bc0b979e12);
        labelMap.put("管理家长设置", R.string.ui_16d585558532);
        labelMap.put("订阅、收藏、设置与本地频道缓存", R.string.ui_f961d8bdee9b);
        labelMap.put("播放、投屏、台标、版本与许可", R.string.ui_3f2db680c769);
        labelMap.put("管理全部EPG来源", R.string.ui_938e84c296e5);
        labelMap.put("查看、添加、切换或删除全部来源", R.string.ui_7099d54bc3ce);
        labelMap.put("保留当前位置，显示更新进度", R.string.ui_c46b05b83b9b);
        labelMap.put("显示下载和解析进度", R.string.ui_0da10f4762de);
        labelMap.put("隐藏、收藏或设置家长锁定", R.string.ui_dfad63e03b0b);
        labelMap.put("退出后记住最后频道，下次打开自动播放；直播回到实时内容", R.string.ui_7c03b0bf72ff);
        // The 15-second, 30-second and three-retry figures in these keys exist in this class only
        // as text. A different value used by playback logic would not be caught by anything in
        // this map.
        labelMap.put("硬件优先时，音频继续但视频解码队列停滞15秒后，单次切换软件视频", R.string.ui_ac3b0322d81f);
        labelMap.put("连接错误或连续缓冲30秒后重试，最多3次；暂停、切台或退出播放时取消", R.string.ui_caea66082f9a);
        labelMap.put("手机正在本机播放视频时，返回桌面继续小窗播放；电视不自动进入", R.string.ui_f471097602c3);
        labelMap.put("若小窗无法开启，请检查系统授权", R.string.ui_463077322118);
        labelMap.put("压缩音视频近3秒估算；网络速度独立显示", R.string.ui_11ba5f3e8953);
        labelMap.put("适应、裁剪填充或拉伸", R.string.ui_278d62095736);
        labelMap.put("切换当前手机播放器实际提供的轨道", R.string.ui_9bf46c3ed280);
        labelMap.put("进入频道时自动转为横屏全屏", R.string.ui_5e69107162e5);
        labelMap.put("左侧亮度、右侧音量、横向换台", R.string.ui_754d28200411);
        labelMap.put("清除本次播放的手动亮度", R.string.ui_09da85d3cebe);
        // The full-width colon in "当前：" must be kept. "当前:网格" with an ASCII colon is a separate,
        // unregistered key.
        labelMap.put("当前：网格", R.string.ui_3561c7b94275);
        labelMap.put("当前：列表", R.string.ui_f2cfa5fbdd35);
        labelMap.put("原始顺序或名称升降序", R.string.ui_6c9c6f3f83d0);
        labelMap.put("关闭后保留频道名称", R.string.ui_db15d4433c0d);
        labelMap.put("按播放列表原始顺序编号", R.string.ui_21c7e51e6ab2);
        labelMap.put("仅节目单提供起止时间时显示", R.string.ui_020b5c4beb71);
        labelMap.put("恢复深色、正常文字、100%界面", R.string.ui_a4529dbb554f);
        labelMap.put("仅重置主题、文字大小和界面缩放。", R.string.ui_c9c690156132);
        labelMap.put("调整整个应用的控件和间距，不改变系统设置或视频画面比例。", R.string.ui_3230e124d1f1);
        labelMap.put("PIN验证仅在本次前台会话有效", R.string.ui_856fd71a2a34);
        // "4～8" uses the full-width tilde U+FF5E, as do the other PIN prompts below. An ASCII "~"
        // or a wave dash would miss these entries.
        labelMap.put("4～8位数字，保存加盐校验值", R.string.ui_d388872bf934);
        labelMap.put("启用家长控制后生效", R.string.ui_a02be76bf465);
        labelMap.put("家长控制、来源编辑和还原始终需要验证", R.string.ui_8344cc505da7);
        labelMap.put("未解锁时从首页、搜索和频道列表隐藏", R.string.ui_032c5293c496);
        labelMap.put("按分组或单个频道选择，不根据名称猜测", R.string.ui_379e716d505a);
        labelMap.put("停止受保护的当前播放并清除会话授权", R.string.ui_542e96af80f1);
        labelMap.put("可选密码；含全部来源、收藏、历史、外观和频道缓存", R.string.ui_24126f30f552);
        labelMap.put("先校验、预览，再确认覆盖", R.string.ui_8e9ac2df4cac);
        labelMap.put("查看Java异常与系统进程退出原因，可翻页复制", R.string.ui_0eac24b56a15);
        labelMap.put("复制当前播放、解码与Cast状态", R.string.ui_367392e029df);
        labelMap.put("查看图片请求与解码结果", R.string.ui_607d41c1a08e);
        labelMap.put("保留播放列表和收藏", R.string.ui_b02cac734ac4);
        labelMap.put("保留频道来源", R.string.ui_e0b86b6e231a);
        labelMap.put("查看已支持项目和源端要求", R.string.ui_ee0ab0927770);
        labelMap.put("显示此分组", R.string.ui_6fa55e60a5fb);
        labelMap.put("隐藏后仍可从本页恢复", R.string.ui_7ef7d8890fef);
        labelMap.put("锁定此分组", R.string.ui_b635347f4e7b);
        labelMap.put("同组频道统一要求家长PIN", R.string.ui_2060e1be5849);
        labelMap.put("已隐藏", R.string.ui_1f1bc0d5105c);
        labelMap.put("显示", R.string.ui_4e1449e7d5e5);
        labelMap.put("显示频道", R.string.ui_0d4ff8a48ee8);
        labelMap.put("隐藏频道", R.string.ui_16beb8ef774b);
        labelMap.put("解除频道锁定", R.string.ui_b6c62be4a998);
        labelMap.put("锁定频道", R.string.ui_71ab267d04fe);
        labelMap.put("先添加播放列表，再管理频道。", R.string.ui_f40bf7085915);
        labelMap.put("附加本地 M3U 文件", R.string.ui_7af37d1cee10);
        labelMap.put("使用默认 User-Agent", R.string.ui_54bb13cf5ec7);
        labelMap.put("自定义 User-Agent", R.string.ui_e1d4aecad376);
        labelMap.put("添加独立 EPG（XMLTV）地址", R.string.ui_1d0dfdf47887);
        labelMap.put("M3U 内置 EPG 自动识别；已添加的独立节目指南可在设置中管理。", R.string.ui_f34ca9487525);
        labelMap.put("本地文件仅手动更新", R.string.ui_849d3dd4e32b);
        labelMap.put("后台更新由系统安排，可能延迟；失败保留上次可用列表。频道自带 User-Agent 优先。", R.string.ui_2ebe11c0dd9d);
        labelMap.put("作为单个播放地址打开", R.string.ui_250b485d9103);
        labelMap.put("请输入有效的播放地址", R.string.ui_8de66bf9057f);
        labelMap.put("请输入有效的 User-Agent", R.string.ui_e3766551e89e);
        labelMap.put("删除播放列表", R.string.ui_60a8c3751dfa);
        labelMap.put("放弃未保存的修改？", R.string.ui_01aeaa37eede);
        labelMap.put("放弃", R.string.ui_e7f51b070eff);
        labelMap.put("继续编辑", R.string.ui_fd4b9e3b6c68);
        labelMap.put("请输入有效的来源地址", R.string.ui_de4903f9e38a);
        labelMap.put("请输入不含换行的有效 User-Agent（ASCII）", R.string.ui_e94bae04dce5);
        labelMap.put("手动（本地文件）", R.string.ui_1b316f51a9dc);
        labelMap.put("搜索频道或分组", R.string.ui_fea93968a5ef);
        labelMap.put("上一分组 / 频道", R.string.ui_5aba884eec00);
        labelMap.put("下一分组 / 频道", R.string.ui_d09a070b7edc);
        labelMap.put("频道分组", R.string.ui_28ff88269581);
        labelMap.put("播放浏览", R.string.ui_df11c90a8b26);
        labelMap.put("频道信息 / 复制", R.string.ui_406a1e43f67e);
        labelMap.put("原始顺序", R.string.ui_5fe03cb93f70);
        labelMap.put("名称升序", R.string.ui_16bde868b9e6);
        labelMap.put("名称降序", R.string.ui_5cf21e0983a1);
        labelMap.put("现在", R.string.ui_43584f37c1f4);
        labelMap.put("今天", R.string.ui_d5f5a7a01073);
        labelMap.put("EPG 不可用", R.string.ui_a940993f3ea2);
        labelMap.put("4～8位家长PIN", R.string.ui_24bbd67736ac);
        labelMap.put("家长验证", R.string.ui_bd764460e2a7);
        labelMap.put("解锁", R.string.ui_70fba17fffb7);
        labelMap.put("请输入4～8位数字", R.string.ui_283773a758a0);
        // The 30-second wait here is again only part of the message text. The map neither stores
        // nor checks the duration.
        labelMap.put("尝试过多，请30秒后再试", R.string.ui_da62efa7ee4e);
        labelMap.put("PIN不正确", R.string.ui_45d5c5011235);
        labelMap.put("请输入原家长PIN", R.string.ui_c799f32b7da7);
        labelMap.put("新PIN（4～8位数字）", R.string.ui_cd128079cbea);
        labelMap.put("再次输入PIN", R.string.ui_e7488af07f06);
        labelMap.put("两次PIN不一致", R.string.ui_20b5ad9ea651);
        labelMap.put("PIN保存失败，请重试", R.string.ui_afabc39d0495);
        labelMap.put("请先选择频道", R.string.ui_e32cf5d7b7f2);
        labelMap.put("请先播放频道", R.string.ui_f929d6235a2f);
        labelMap.put("已加入收藏", R.string.ui_4220592340ad);
        labelMap.put("已取消收藏", R.string.ui_7fa7b63b0ee1);
        labelMap.put("播放 / 暂停", R.string.ui_f03e2b5312a8);
        labelMap.put("画面比例：点击顺序切换", R.string.ui_f6ee945c7209);
        labelMap.put("自动更新", R.string.ui_736cff237d7d);
        labelMap.put("创建播放列表", R.string.ui_ca93f38d72eb);
        // The key contains three ASCII spaces before the "▾" arrow. Trimming or collapsing that
        // whitespace, for example to "添加 M3U 播放列表 ▾", produces a string that is not in the map.
        labelMap.put("添加 M3U 播放列表   ▾", R.string.ui_9c267432ad68);
        labelMap.put("直播地址或 M3U 订阅地址", R.string.ui_d2ec71efbd90);
        labelMap.put("横屏 / 竖屏", R.string.ui_810affdbe179);
        labelMap.put("锁定播放界面", R.string.ui_dacd67741fcc);
        labelMap.put("外部播放器", R.string.ui_d0ccc854f02d);
        labelMap.put("画面恢复 / 兼容输出", R.string.ui_5b1fc8e26165);
        labelMap.put("视频画质", R.string.ui_221c5ff1de8a);
        labelMap.put("音轨", R.string.ui_b6dd16ff52eb);
        labelMap.put("字幕", R.string.ui_60033a3bf561);
        labelMap.put("选择字幕", R.string.ui_4db53b430de8);
        labelMap.put("选择视频画质", R.string.ui_670daa7f0433);
        labelMap.put("选择音轨", R.string.ui_74cc5201e6f5);
        labelMap.put("适应画面（保留比例）", R.string.ui_c23b5919e099);
        labelMap.put("放大填充（裁剪）", R.string.ui_dac7c4268943);
        labelMap.put("拉伸铺满", R.string.ui_9273ee4dc650);
        labelMap.put("停止投屏并回到手机", R.string.ui_a6d44e587907);
        labelMap.put("切换投屏设备", R.string.ui_c22aaddaddf0);
        labelMap.put("投屏诊断", R.string.ui_f20794c071f2);
        labelMap.put("DLNA 电视 / 播放器", R.string.ui_ab5bbd61d735);
        labelMap.put("系统屏幕投放", R.string.ui_f2e73bf3c764);
        labelMap.put("选择 DLNA 设备", R.string.ui_6ed28d37d88b);
        labelMap.put("加入收藏", R.string.ui_991ab30a8e4d);
        labelMap.put("管理此分组", R.string.ui_f4d3b2e9445c);
        labelMap.put("仅硬件", R.string.ui_3e2685c0ea56);
        labelMap.put("仅软件", R.string.ui_e734911383bc);
        labelMap.put("解码方式", R.string.ui_a0c8af9b5b1d);
        labelMap.put("画面输出", R.string.ui_4ecb1785a215);
        labelMap.put("缓冲", R.string.ui_bf0363e6c7fa);
        labelMap.put("取消更新", R.string.ui_1fa639f66756);
        labelMap.put("重新选择文件", R.string.ui_b21f363123e0);
        labelMap.put("正在连接…", R.string.ui_8be0ea36a9bb);
        labelMap.put("复制名称", R.string.ui_a77a6cca3ce2);
        labelMap.put("复制地址", R.string.ui_4c6de01bbe86);
        labelMap.put("请输入密码", R.string.ui_728a7b601c56);
        labelMap.put("密码至少6位", R.string.ui_985a5626906e);
        labelMap.put("输入此备份的密码", R.string.ui_501a876135de);
        labelMap.put("留空则不加密；设置密码至少6位", R.string.ui_701fcc2c32d5);
        labelMap.put("正在处理，请稍候…", R.string.ui_ba3e42c4e618);
        // The longest keys are whole help paragraphs. Because HashMap hashes the full string, each
        // lookup walks every character once, and any one differing character sends the text to a
        // miss.
        labelMap.put("跟随系统会随系统深浅模式自动切换；其他主题固定使用所选配色。默认经典深色，避免启动时突然变亮。", R.string.ui_d884a0cf6ce1);
        labelMap.put("投屏、外部播放、直接地址和换台共用家长验证。画中画与已授权投屏延续当前播放；其他后台会重新锁定。", R.string.ui_a7b07bb90fe2);
        labelMap.put("备份可能包含订阅地址与鉴权参数，请保存在私密位置。可设置密码加密。EPG和台标缓存不打包，将按来源重新获取。本地文件授权不能跨设备复制，更新原文件时可能需重新选择。已有家长PIN和限制会保留，不被导入的备份解除。", R.string.ui_822abc726e8f);
        labelMap.put("隐藏影响所有频道列表；家长锁定在家长控制启用后生效。", R.string.ui_b892f7a2225f);
        labelMap.put("修改受保护的频道或分组", R.string.ui_8fd318796f65);
        // The Java escape "\n" becomes one newline character in the key. Text that reaches the
        // caller with a literal backslash and "n", or with "\r\n", will not match.
        labelMap.put("StreamLab仅提供播放功能，不提供媒体内容。\n请自行添加播放列表以观看视频或频道。", R.string.ui_40cafb20a6c9);
        labelMap.put("仅系统硬件视频", R.string.ui_042b88461caa);
        labelMap.put("系统软件优先", R.string.ui_5b0c24b2535a);
        // The view class names here are only display text. The parentheses in "（推荐）" and "（兼容输出）"
        // are full-width, while the class names are ASCII.
        labelMap.put("SurfaceView（推荐）", R.string.ui_84c3dd392be6);
        labelMap.put("TextureView（兼容输出）", R.string.ui_14fbbea76e38);
        labelMap.put("系统默认", R.string.ui_04b77083689b);
        labelMap.put("强制异步队列", R.string.ui_89ca5cd10282);
        labelMap.put("强制同步队列", R.string.ui_d75c9fab9260);
        labelMap.put("解码队列", R.string.ui_8aa595a3a12b);
        labelMap.put("显示画面统计", R.string.ui_c8b8a28d780c);
        labelMap.put("重建当前解码器", R.string.ui_d451652f67c0);
        labelMap.put("查看播放诊断", R.string.ui_5c9cc7fb18c4);
        labelMap.put("完成", R.string.ui_c0b3fbff51cc);
        labelMap.put("完整搜索", R.string.ui_d2e9217be346);
        labelMap.put("列表显示", R.string.ui_fdbc8d60934a);
        labelMap.put("网格显示", R.string.ui_8a3f07067644);
        labelMap.put("StreamLab · 功能菜单", R.string.ui_470be2ec73b0);
        labelMap.put("有声音但画面停住", R.string.ui_e960e45c3d6c);
        labelMap.put("恢复当前画面", R.string.ui_68944ee5cc34);
        labelMap.put("切换画面输出（SurfaceView / TextureView）", R.string.ui_8eed6b340280);
        labelMap.put("TextureView（设备兼容性对比）", R.string.ui_7b9d728c2f9f);
        labelMap.put("当前频道暂无节目资料", R.string.ui_928c27ff48da);
        labelMap.put("直播", R.string.ui_e472b37cf9ad);
        // "直播" and "直播 · " are separate entries. The trailing space, middle dot and space are part
        // of the second key, so text followed by a title only matches if the prefix is looked up
        // separately.
        labelMap.put("直播 · ", R.string.ui_60ac5950839f);
        labelMap.put("关闭来源管理", R.string.ui_3181b7377f7b);
        labelMap.put("添加节目指南", R.string.ui_8d2390e61b88);
        labelMap.put("添加播放列表", R.string.ui_71a21cfe32d4);
        // The first of these two keys ends in a space and the second begins with one, and neither
        // contains a digit. A count placed between them is not part of either key, so each
        // fragment has to be looked up on its own.
        labelMap.put("已保存 ", R.string.ui_c2e69b675c2e);
        labelMap.put(" 个来源 · 点按使用，长按或菜单键编辑", R.string.ui_e5c5268c520c);
        // The plus sign here is the full-width "＋" (U+FF0B). An ASCII "+" in the displayed text
        // would not find this id.
        labelMap.put("暂无保存的节目指南，点击右上角＋添加", R.string.ui_dcc5d70fe9d5);
        labelMap.put("暂无保存的播放列表，点击右上角＋添加", R.string.ui_c0b51e60dd17);
        labelMap.put("编辑节目指南", R.string.ui_3930433844c7);
        labelMap.put("删除来源", R.string.ui_410ce5f9d8e2);
        labelMap.put("保存并使用", R.string.ui_bbba898d6e9c);
        labelMap.put("查看", R.string.ui_db8db0530432);
        labelMap.put("查看方式", R.string.ui_d1f19dbe5c37);
        labelMap.put("分组与频道排序", R.string.ui_8495fbe7bc77);
        labelMap.put("选择频道", R.string.ui_b690047dc890);
        labelMap.put("选择频道开始播放", R.string.ui_75b395a84eca);
        labelMap.put("添加播放列表后，频道将显示在这里", R.string.ui_10f14778acbc);
        labelMap.put("我的频道", R.string.ui_11b89d13dfb7);
        // "\n\n" puts two newline characters between the title and the hint. A single newline
        // gives a different key.
        labelMap.put("尚无频道\n\n点击此处添加播放列表", R.string.ui_a0f5c7d487a9);
        labelMap.put("确认执行？播放列表和节目指南来源将保留。", R.string.ui_7360fdb121cc);
        labelMap.put("节目指南 · ", R.string.ui_319abe7f1b1a);
        labelMap.put("频道 · ", R.string.ui_81e14c0728c8);
        labelMap.put("选择频道后查看节目指南", R.string.ui_a41e3526a411);
        labelMap.put("EPG 不可用\n\n订阅未声明节目单，点击下方添加 XMLTV 地址", R.string.ui_75e9c0e51300);
        labelMap.put("暂无匹配节目\n\n请检查频道 tvg-id、节目单时区与更新状态", R.string.ui_6adafcc7fe69);
        labelMap.put("节目指南设置", R.string.ui_ac1d5df16ac6);
        labelMap.put("搜索 DLNA 设备", R.string.ui_6bbe5040fd0b);
        labelMap.put("请让手机与电视连接同一局域网，并开启电视的 DLNA 接收功能。\n\n正在搜索…", R.string.ui_5c3591b48161);
        labelMap.put("正在投屏 · ", R.string.ui_30fe573b3965);
        labelMap.put("正在加载，等待接收端播放…", R.string.ui_ff3934f3d081);
        labelMap.put("DLNA 投放失败", R.string.ui_b8ddcdbaa0f4);
        // The leading space belongs to the key, so " 个频道" resolves but "个频道" without the space
        // returns null.
        labelMap.put(" 个频道", R.string.ui_991ca64c0ce5);
        labelMap.put("没有匹配的频道\n\n试试其他分组或搜索条件", R.string.ui_ca5b64688189);
        labelMap.put("暂无", R.string.ui_b336a174cd1f);
        labelMap.put("重新加载", R.string.ui_7bdd5ce1e298);
        labelMap.put("上次列表读取失败，请重新导入", R.string.ui_c29316b156f0);
        // The collapsed and expanded labels differ only in "▾" versus "▴". Both have entries, so
        // either state of the toggle resolves, each to its own id.
        labelMap.put("高级设置  ▾", R.string.ui_ee4f8a13ada9);
        labelMap.put("高级设置  ▴", R.string.ui_e72056648e97);
        // These frequency labels end in two spaces and "›". They are distinct from the plain "每周",
        // "每天" and "手动" entries above, so the same choice can resolve to two different ids
        // depending on the suffix.
        labelMap.put("每周  ›", R.string.ui_30d1047e948b);
        labelMap.put("每天  ›", R.string.ui_cea33a5bfc22);
        labelMap.put("手动  ›", R.string.ui_7d348c68150f);
        // The scheme hint is an ordinary key like the others. It is stored as text only, and
        // nothing here parses or checks addresses.
        labelMap.put("http:// 或 https://", R.string.ui_c72ff11990dc);
        // The ASCII percent sign is followed by full-width parentheses. Both must appear exactly
        // as written for the lookup to hit.
        labelMap.put("100%（正常）", R.string.ui_957bb89273e9);
        // The decoder keys point at resources with descriptive names. "硬件优先", "仅硬件", "仅用硬解" and
        // "仅系统硬件视频" are four separate keys, so the wording a screen shows decides which id it
        // gets.
        labelMap.put("硬件优先", R.string.decoder_hw_first);
        labelMap.put("软件优先", R.string.decoder_sw_first);
        labelMap.put("仅用硬解", R.string.decoder_hw_only);
        labelMap.put("仅用软解", R.string.decoder_sw_only);
        // The full-width semicolon and the final "。" are part of this key, as they are in the
        // other help texts.
        labelMap.put("优先模式可在系统硬解和软解之间备选；仅用模式不跨类型回退。以上控制视频，音频由系统自动处理。", R.string.decoder_mode_help);
        labelMap.put("系统音视频解码", R.string.decoder_system_summary);
        labelMap.put("系统硬解、系统软解、画面输出与统计", R.string.decoder_settings_summary);
        // This is the last put in the initializer. Any text not registered by this point is
        // absent, and get returns null for it unless something adds it later.
        labelMap.put("硬件优先时，视频队列停滞15秒后，单次尝试系统软解；仅用模式不切换", R.string.decoder_recovery_help);
    }
}
