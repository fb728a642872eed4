-- Server stand-in: made-up rows. App_ColorCard's HexString, Lrv, Hue, H, C and HueIndex are worked out from L*a*b* at start.
INSERT INTO Gy_CardType(ID, Number, Name, Logo, OrgNum, BrandNum, BrandName, BrandLogo, OrderBy, Version, StopFlag, FloorPrice, Columns) VALUES
 (1, '01', '经典系列', 'classic', '01', 'B01', '佛罗伦萨', 'florence', 1, 2, FALSE, 38.00, 4),
 (2, '02', '自然系列', 'nature', '01', 'B02', '自然之色', 'nature', 2, 1, FALSE, 45.00, 3),
 (3, '03', '旧版色卡', 'old', '01', 'B01', '佛罗伦萨', 'florence', 3, 1, TRUE, 30.00, 4);
INSERT INTO App_ColorCard(ID, Number, Name, Keyword, Remark, CardTypeNum, L, A, B, Orderby, CanTrial, Source) VALUES
 (1, 'FL-1001', '象牙白', '白 暖', '', '01', 94.2, 0.6, 8.4, 1, TRUE, '经典系列'),
 (2, 'FL-1002', '暖灰', '灰', '', '01', 72.5, 1.8, 6.9, 2, FALSE, '经典系列'),
 (3, 'FL-1003', '珊瑚红', '红', '', '01', 58.3, 45.6, 30.2, 3, TRUE, '经典系列'),
 (4, 'FL-1004', '柠檬黄', '黄', '', '01', 88.1, -4.5, 62.0, 4, FALSE, '经典系列'),
 (5, 'FL-1005', '薄荷绿', '绿', '', '01', 80.4, -28.7, 9.8, 5, FALSE, '经典系列'),
 (6, 'FL-1006', '湖水蓝', '蓝', '', '01', 55.2, -10.3, -32.6, 6, TRUE, '经典系列'),
 (7, 'FL-1007', '薰衣草紫', '紫', '', '01', 62.7, 18.4, -24.9, 7, FALSE, '经典系列'),
 (8, 'NT-2001', '橄榄绿', '绿', '', '02', 50.1, -12.2, 30.5, 1, FALSE, '自然系列'),
 (9, 'NT-2002', '陶土橙', '橙', '', '02', 60.8, 28.3, 42.7, 2, TRUE, '自然系列'),
 (10, 'NT-2003', '深海蓝', '蓝', '', '02', 30.5, 2.1, -35.8, 3, FALSE, '自然系列'),
 (11, 'NT-2004', '砂岩米', '米', '', '02', 83.0, 3.2, 15.4, 4, FALSE, '自然系列'),
 (12, 'NT-2005', '樱花粉', '粉', '', '02', 82.6, 16.9, 4.3, 5, TRUE, '自然系列'),
 (13, 'OL-0001', '旧米白', '白', '', '03', 90.0, 1.0, 10.0, 1, FALSE, '旧版色卡');

INSERT INTO Gy_Customer(ID, Number, Name, Alias, Tel, Mobile, Wechat, Email, Address, CityCode, CityName, CorpLatitude, CorpLongitude, OrgNum) VALUES
 (1, 'TU10040000001', '智色体验服务中心', '智色中心', '020-88880000', '13900000000', 'smartcolor-service', 'service@smartcolor.example',
  '广州市天河区示例路1号', '440100', '广州市', 23.135, 113.327, '01');
INSERT INTO App_CustomerDevice(ID, Number, SerialNo, DeviceName, DeviceModel, CusNum, CusName, RegistClientNum, RegistTime) VALUES
 (1, 'D0001', 'CR10001', 'DC_CARAN_CR10001', 'ColorReader', 'TU10040000001', '智色体验服务中心', '', NULL),
 (2, 'D0002', 'CR10002', 'DC_CARAN_CR10002', 'ColorReader', 'TU10040000001', '智色体验服务中心', 'CL0001', AGO(30));
INSERT INTO Gy_Client(ID, Number, Name, real_name, is_real, Mobile, Password, WeChat, Address, UserType, UnionId, OpenId, OrgNum, CusNum, CusName,
  PayDiscount, Bank, Account, RegistrationCode, DeviceName, DeviceModel, DeviceSerial, Oemcode, CityCode, CityName, StopFlag, CreateTime) VALUES
 (1, 'CL0001', '李明', '李明', TRUE, '13800000001', '123456', 'liming-wx', '广州市天河区体育西路2号', '设计师', 'unionid-cl0001', 'openid-cl0001',
  '01', 'TU10040000001', '智色体验服务中心', 0.100, '示例银行广州分行', '6222000000000001', 'CR10002', 'DC_CARAN_CR10002', 'ColorReader', 'CR10002',
  'tutue', '440100', '广州市', FALSE, AGO(60)),
 (2, 'CL0002', '王芳', '', FALSE, '13800000002', '123456', '', '', '业主', 'unionid-cl0002', 'openid-cl0002',
  '01', 'TU10040000001', '智色体验服务中心', 0, '', '', '', '', '', '', '', '440100', '广州市', FALSE, AGO(10));

INSERT INTO App_PaletteMain(ID, Number, Name, OrgNum, ClientNum, FileUrl, Remark, StopFlag, IsDemo, IsShared, CreateTime) VALUES
 (1, 'P100001', '客厅配色', '01', 'CL0001', '', '天河花园客厅', FALSE, FALSE, FALSE, AGO(7)),
 (2, 'P100002', '北欧清新', '01', 'SYS', 'https://img.pa.example/SmartColor/01/paletten/SYS/demo.jpg', '系统示例', FALSE, TRUE, TRUE, AGO(90));
INSERT INTO App_PaletteSub(MainId, L, A, B, HexString, Remark, SampleNum, SampleName, CardTypeName, CardTypeNum, BrandName, CardId, FloorPrice) VALUES
 (1, 94.2, 0.6, 8.4, NULL, '天花', 'FL-1001', '象牙白', '经典系列', '01', '佛罗伦萨', 1, 38.00),
 (1, 72.5, 1.8, 6.9, NULL, '墙身', 'FL-1002', '暖灰', '经典系列', '01', '佛罗伦萨', 2, 38.00),
 (1, 58.3, 45.6, 30.2, NULL, '背景墙', 'FL-1003', '珊瑚红', '经典系列', '01', '佛罗伦萨', 3, 38.00),
 (2, 80.4, -28.7, 9.8, NULL, '墙身', 'FL-1005', '薄荷绿', '经典系列', '01', '佛罗伦萨', 5, 38.00),
 (2, 83.0, 3.2, 15.4, NULL, '天花', 'NT-2004', '砂岩米', '自然系列', '02', '自然之色', 11, 45.00);

INSERT INTO Gy_SpaceType(Number, Name) VALUES ('01', '客厅'), ('02', '卧室'), ('03', '餐厅'), ('04', '厨房'), ('06', '书房');
INSERT INTO App_VRRoom(ID, Number, Name, StyleNum, StyleName, SpaceTypeNum, FileUrl, RoomArea) VALUES
 (1, 'VR001', '现代客厅', '02', '现代', '01', 'room.jpg', 30), (2, 'VR002', '北欧卧室', '03', '北欧', '02', 'room.jpg', 18);
INSERT INTO App_VRRoomSample(VRRoomNum, Name, Points, SampleArea) VALUES
 ('VR001', '墙身', '{40,60}@{600,60}@{600,330}@{40,330}', 25.5), ('VR001', '天花', '{0,0}@{640,0}@{640,50}@{0,50}', 30),
 ('VR002', '墙身', '{30,60}@{610,60}@{610,340}@{30,340}', 20), ('VR002', '天花', '{0,0}@{640,0}@{640,50}@{0,50}', 18);
INSERT INTO App_Inspiration(Number, Name, OrgNum, SpaceTypeNum, FileUrl, Hex1, Hex2, Hex3, Hue1, Hue2, Hue3) VALUES
 ('S001', '温馨客厅', '01', '01', 'https://img.pa.example/ImagesStore/02/Space/S001.jpg', '#F3EEE2', '#B9B2AA', '#D96F5B', 85, 60, 35),
 ('S002', '静谧卧室', '01', '02', 'https://img.pa.example/ImagesStore/02/Space/S002.jpg', '#E4F0EA', '#8CA6C9', '#F0D3CF', 150, 240, 10);

INSERT INTO Shop_user(id, nickname, real_name, avatar, gender, mobile, password, birthday, register_time, last_login_time, last_login_ip, source,
  pushmessage, StopFlag, islock_scheme, isSchemeShared, promoter_id, promoter_name, client_id, cusnum, user_level_id, latitude, longitude, cityCode,
  cityName, province, city, wechat, address, project, area, weixin_unionid, weixin_openid, weixin_formid, favories, feedbackId) VALUES
 (1, '张先生', '张伟', '', '男', '13700000001', '123456', 0, AGO(2), AGO(1), '10.0.0.8', '小程序',
  '请问客厅用什么颜色好？', FALSE, FALSE, FALSE, 1, '李明', 0, 'TU10040000001', 1, 23.131, 113.331, '440100', '广州市', '广东省', '广州市',
  'zhangwei-wx', '天河花园3栋1201', '天河花园', 120, 'unionid-su01', 'openid-su01', 'form-su01', '1,3', 1),
 (2, '陈女士', '陈静', '', '女', '13700000002', '123456', 0, AGO(20), AGO(9), '10.0.0.9', '顾问手工添加',
  '', FALSE, FALSE, TRUE, 1, '李明', 0, 'TU10040000001', 1, 23.120, 113.300, '440100', '广州市', '广东省', '广州市',
  '', '越秀新村5号', '越秀新村', 90, 'unionid-su02', 'openid-su02', '', '2', 0),
 (3, '刘先生', '', '', '男', '13700000003', '123456', 0, AGO(100), AGO(50), '', '小程序',
  '', TRUE, TRUE, FALSE, 1, '李明', 0, 'TU10040000001', 1, 0, 0, '', '', '', '', '', '', '', 0, 'unionid-su03', 'openid-su03', '', '', 0);
INSERT INTO Shop_feedback(user_id, user_name, mobile, feed_Type, content, status, add_time, source, replytime, replyman, replymsg, ClientNum) VALUES
 (1, '张先生', '13700000001', 1, '请问客厅用什么颜色好？', 0, AGO(5 / 24.0), 'wechat', 0, '', '', 'CL0001'),
 (1, '张先生', '13700000001', 2, '上次的方案很喜欢', 1, AGO(3), 'wechat', AGO(2), '李明', '谢谢支持', 'CL0001');
INSERT INTO Shop_goods(id, name, goods_brief, unit, retail_price, list_pic_url, primary_pic_url, paint_type) VALUES
 (1, '净味全效墙面漆', '五合一净味面漆', 5, 268.00, 'https://img.shop.example/goods/1.jpg', 'https://img.shop.example/goods/1.jpg', 0),
 (2, '丝光抗污墙面漆', '易擦洗丝光面漆', 18, 798.00, 'https://img.shop.example/goods/2.jpg', 'https://img.shop.example/goods/2.jpg', 0),
 (3, '抗碱封闭底漆', '墙面专用底漆', 18, 358.00, 'https://img.shop.example/goods/3.jpg', 'https://img.shop.example/goods/3.jpg', 1);
INSERT INTO Shop_user_goods(user_id, goods_id, add_time) VALUES (1, 1, AGO(1)), (1, 3, AGO(1));
INSERT INTO Shop_order(id, order_sn, user_id, order_status, actual_price, consignee, mobile, address, add_time) VALUES
 (1, 'SO202400001', 1, 201, 680.00, '张伟', '13700000001', '天河花园3栋1201', AGO(3)),
 (2, 'SO202400002', 2, 301, 1280.00, '陈静', '13700000002', '越秀新村5号', AGO(40)),
 (3, 'SO202400003', 1, 0, 358.00, '张伟', '13700000001', '天河花园3栋1201', AGO(1 / 24.0)),
 (4, 'SO202400004', 2, 300, 536.00, '陈静', '13700000002', '越秀新村5号', AGO(1));
INSERT INTO Shop_order_goods(order_id, goods_id, goods_name, goods_specifition_name_value, retail_price, number, list_pic_url) VALUES
 (1, 1, '净味全效墙面漆', '5KG 象牙白', 268.00, 2, 'https://img.shop.example/goods/1.jpg'),
 (1, 3, '抗碱封闭底漆', '18KG', 144.00, 1, 'https://img.shop.example/goods/3.jpg'),
 (2, 2, '丝光抗污墙面漆', '18KG 薄荷绿', 640.00, 2, 'https://img.shop.example/goods/2.jpg'),
 (3, 3, '抗碱封闭底漆', '18KG', 358.00, 1, 'https://img.shop.example/goods/3.jpg'),
 (4, 1, '净味全效墙面漆', '5KG 砂岩米', 268.00, 2, 'https://img.shop.example/goods/1.jpg');
INSERT INTO Shop_footprint(user_id, goods_id, add_time) VALUES (1, 1, AGO(1 / 24.0)), (1, 1, AGO(2 / 24.0)), (1, 2, AGO(2));
INSERT INTO Shop_collect(user_id, value_id, type_id, add_time) VALUES (1, 2, 0, AGO(1));
INSERT INTO Shop_inquire(id, question, option) VALUES (1, '装修风格', '现代简约'), (2, '装修风格', '北欧'), (3, '装修预算', '10万以内');

INSERT INTO Shop_user_PaletteMain(ID, Number, Name, ClientNum, shopuser_id, FileUrl, Area, DecoArea, VRRoomArea, Price, VRRoomNum, OldPaletteNum, CreateTime) VALUES
 (1, 'R100001', '客厅', 'CL0001', 1, '', 30, 56, 30, 2128.00, 'VR001', 'P100001', AGO(6));
INSERT INTO Shop_user_PaletteSub(MainId, L, A, B, HexString, Remark, SampleNum, SampleName, CardTypeName, CardTypeNum, BrandName, CardId, FloorPrice, SampleArea) VALUES
 (1, 72.5, 1.8, 6.9, NULL, '墙身', 'FL-1002', '暖灰', '经典系列', '01', '佛罗伦萨', 2, 38.00, 25.5),
 (1, 94.2, 0.6, 8.4, NULL, '天花', 'FL-1001', '象牙白', '经典系列', '01', '佛罗伦萨', 1, 38.00, 30);

INSERT INTO App_ColouredOrder(ID, Number, OrgNum, ClientNum, CusNum, shopuser_id, Address, ContactName, Mobile, Remark, Fee, Amount, pay_status,
  pay_name, pay_time, pay_id, delivery_mode, CreateTime) VALUES
 (1, 'CO100001', '01', 'CL0001', 'TU10040000001', 1, '天河花园3栋1201', '张伟', '13700000001', '客厅墙面调色', 0, 0, 2, '微信支付',
  '2024-05-01', 'CO100001', 1, AGO(5));
INSERT INTO App_ColouredOrderDetail(MainId, SampleName, SampleNum, L, A, B, BrandName, CardTypeName, CardTypeNum, Area, Weight) VALUES
 (1, '暖灰', 'FL-1002', 72.5, 1.8, 6.9, '佛罗伦萨', '经典系列', '01', 25.5, 5.1),
 (1, '象牙白', 'FL-1001', 94.2, 0.6, 8.4, '佛罗伦萨', '经典系列', '01', 30, 6);
INSERT INTO App_Settlement(ID, Number, Order_id, ClientNum, CusNum, OrderMoney, ClientDiscount, ClientMoney, CreateMan, CreateTime, IsPayClient, Remark) VALUES
 (1, 'ST0001', 2, 'CL0001', 'TU10040000001', 1280.00, 0.100, 128.00, '财务', AGO(35), TRUE, '按月结算'),
 (2, 'ST0002', 1, 'CL0001', 'TU10040000001', 680.00, 0.100, 68.00, '财务', AGO(1), FALSE, '');
INSERT INTO App_PayBill(ID, PayBillNum, SettlementId, ClientNum, PayMoney, PayName, PayTime, Bank, Account, CreateMan, CreateTime, Remark) VALUES
 (1, 'PB0001', 1, 'CL0001', 128.00, '银行转账', '2024-05-10 10:00:00', '示例银行广州分行', '6222000000000001', '财务', AGO(34), '');
INSERT INTO App_PaletteShareTemplate(Name, OrgNum, CusNum, IsSys, ImageFileUrl, QcRedirectUrl, QcSize, QcPosX, QcPosY, TitlePosX, TitlePosY,
  FontSize, FontColor, UserTitle, CusName, CusMobile, CreateTime) VALUES
 ('春季焕新', '01', '', TRUE, 'https://img.pa.example/Template/spring.jpg', 'https://share.example/shop', 160, 440, 620, 30, 40, 28, '#333333',
  '为您推荐', '智色体验服务中心', '13900000000', AGO(15));

INSERT INTO Pa_Palette(ID, Name, Nickname, UnionId, App_userid, Remark, FileUrl, StopFlag, CusNum, Add_time) VALUES
 (1, '春日客厅', '王芳', 'unionid-cl0002', 2, '来自图片选点取色', 'https://img.pa.example/Feeling/1.jpg', FALSE, 'TU10040000001', AGO(4)),
 (2, '海边书房', '李明', 'unionid-cl0001', 1, '来自图片自动取色', 'https://img.pa.example/Feeling/2.jpg', FALSE, 'TU10040000001', AGO(2)),
 (3, '张家餐厅', '张先生', 'unionid-su01', 0, '小程序上传', 'https://img.pa.example/Feeling/3.jpg', TRUE, 'TU10040000001', AGO(1));
INSERT INTO Pa_PaletteSub(PaletteId, Spaceame, HexString) VALUES
 (1, '墙身', '#F3EEE2'), (1, '背景墙', '#D96F5B'), (1, '地板', '#8B6B4A'), (2, '墙身', '#8CA6C9'), (2, '家具', '#F0D3CF'), (3, '墙身', '#E4F0EA');
INSERT INTO Pa_Favories(App_userid, UnionId, PaletteId, Add_time) VALUES (1, 'unionid-cl0001', 1, AGO(1));
INSERT INTO Co_ColorType(ID, Name, Logo_url, File_url, Hexstring, Description, Isshow) VALUES
 (1, '2024流行色', 'https://img.color.example/type/1.png', 'https://img.color.example/type/1-map.png', '#BE3455', '年度流行色与搭配', 1),
 (2, '自然大地色', 'https://img.color.example/type/2.png', 'https://img.color.example/type/2-map.png', '#8B6B4A', '来自自然的温暖色彩', 1);
INSERT INTO Co_Color(ID, TypeId, Hexstring, Title, Name_en, Name, Introduce, Design_title, Design_content) VALUES
 (1, 1, '#BE3455', '非凡洋红', 'Viva Magenta', '洋红', '大胆而温暖的红色调。', '搭配建议', '<p>与暖灰、米白搭配。</p>'),
 (2, 1, '#FFBE98', '柔和桃', 'Peach Fuzz', '桃色', '柔和温馨的桃色。', '', ''),
 (3, 2, '#8B6B4A', '胡桃木', 'Walnut', '胡桃', '沉稳的木色。', '', '');
INSERT INTO Co_ColorCase(Color_id, Case_name, Hex1, Hex2, Hex3, Hex4, Hex5) VALUES
 (1, '洋红暖调', '#BE3455', '#F3EEE2', '#B9B2AA', NULL, NULL), (1, '洋红撞色', '#BE3455', '#2F4858', '#F6AE2D', '#F26419', NULL),
 (2, '桃色轻语', '#FFBE98', '#FFF4E6', '#D8A48F', NULL, NULL), (3, '木色自然', '#8B6B4A', '#E8DCC8', '#5A7D5A', NULL, NULL);
INSERT INTO Co_CaseFav(App_userid, UnionId, Name, Hex1, Hex2, Hex3, Add_time) VALUES (1, 'unionid-cl0001', '洋红暖调', '#BE3455', '#F3EEE2', '#B9B2AA', AGO(1));
INSERT INTO Co_ColorFav(App_userid, UnionId, HexString, Rgb, Add_time) VALUES (1, 'unionid-cl0001', '#D96F5B', 'R:217 G:111 B:91', AGO(1));
INSERT INTO Sc_Favorite(User_id, PaletteId, Add_time) VALUES (1, 1, AGO(1));

-- Cards near 陶土橙, so a typed colour has three matches within ΔE 3 and one just outside.
INSERT INTO App_ColorCard(ID, Number, Name, Keyword, Remark, CardTypeNum, L, A, B, Orderby, CanTrial, Source) VALUES
 (1101, 'NT-2006', '赤陶', '橙', '', '02', 61.8, 27.0, 40.5, 6, FALSE, '自然系列'),
 (1102, 'NT-2007', '砖橙', '橙', '', '02', 58.6, 30.5, 45.0, 7, TRUE, '自然系列'),
 (1103, 'NT-2008', '浅陶土', '橙', '', '02', 64.5, 24.0, 36.0, 8, FALSE, '自然系列');

-- Palettes: a palette of CL0001 to share, its second colour still without a use.
INSERT INTO App_PaletteMain(ID, Number, Name, OrgNum, ClientNum, FileUrl, Remark, StopFlag, IsDemo, IsShared, CreateTime) VALUES
 (16, 'P100016', '卧室配色', '01', 'CL0001', '', '', FALSE, FALSE, FALSE, AGO(3));
INSERT INTO App_PaletteSub(MainId, L, A, B, HexString, Remark, SampleNum, SampleName, CardTypeName, CardTypeNum, BrandName, CardId, FloorPrice) VALUES
 (16, 82.6, 16.9, 4.3, NULL, '墙身', 'NT-2005', '樱花粉', '自然系列', '02', '自然之色', 12, 45.00),
 (16, 62.7, 18.4, -24.9, NULL, NULL, 'FL-1007', '薰衣草紫', '经典系列', '01', '佛罗伦萨', 7, 38.00);

-- Scenes for the simulation; a card one tenth darker than 珊瑚红, so its mono harmony matches a card.
INSERT INTO Gy_Space(Number, Name, FileUrl, StopFlag) VALUES ('SP01', '现代客厅', 'SP01.jpg', FALSE), ('SP02', '北欧卧室', 'SP02.jpg', FALSE),
 ('SP03', '旧版厨房', 'SP03.jpg', TRUE);
INSERT INTO App_ColorCard(ID, Number, Name, Keyword, Remark, CardTypeNum, L, A, B, Orderby, CanTrial, Source) VALUES
 (1201, 'NT-2201', '砖红', '红', '', '02', 52.5, 45.6, 30.2, 21, FALSE, '自然系列');

-- Colouring-service orders to apply for (unpaid), to confirm (shipped) and to cancel; the poster template's QR code placed
-- inside the 640×400 picture the stand-in stores for its background.
INSERT INTO App_ColouredOrder(ID, Number, OrgNum, ClientNum, CusNum, shopuser_id, Address, ContactName, Mobile, Remark, pay_status, pay_name,
  pay_time, pay_id, delivery_mode, delivery_com, delivery_billnum, CreateTime) VALUES
 (2, 'CO100002', '01', 'CL0001', 'TU10040000001', 1, '天河花园3栋1201', '张伟', '13700000001', '卧室墙面调色', 0, NULL, NULL, NULL, 1, NULL, NULL, AGO(2)),
 (3, 'CO100003', '01', 'CL0001', 'TU10040000001', 1, '天河花园3栋1201', '张伟', '13700000001', '书房墙面调色', 3, '微信支付', '2024-04-20',
  'CO100003', 1, '顺丰速运', 'SF1000000001', AGO(20)),
 (4, 'CO100004', '01', 'CL0001', 'TU10040000001', 1, '天河花园3栋1201', '张伟', '13700000001', '阳台墙面调色', 0, NULL, NULL, NULL, 1, NULL, NULL, AGO(1));
INSERT INTO App_ColouredOrderDetail(MainId, SampleName, SampleNum, L, A, B, BrandName, CardTypeName, CardTypeNum, Area, Weight) VALUES
 (2, '樱花粉', 'NT-2005', 82.6, 16.9, 4.3, '自然之色', '自然系列', '02', 12, 2.4),
 (3, '湖水蓝', 'FL-1006', 55.2, -10.3, -32.6, '佛罗伦萨', '经典系列', '01', 15, 3),
 (4, '薄荷绿', 'FL-1005', 80.4, -28.7, 9.8, '佛罗伦萨', '经典系列', '01', 8, 1.6);
UPDATE App_PaletteShareTemplate SET QcPosX = 20, QcPosY = 220 WHERE Name = '春季焕新';

-- The consultant's customers: owner 1's favourites on the mini-program hosts, a feedback of owner 2, an owner in Shenzhen.
INSERT INTO Pa_Favories(App_userid, UnionId, PaletteId, Add_time) VALUES (0, 'unionid-su01', 1, AGO(2));
INSERT INTO Co_CaseFav(App_userid, UnionId, Name, Hex1, Hex2, Hex3, Add_time) VALUES (0, 'unionid-su01', '木色自然', '#8B6B4A', '#E8DCC8', '#5A7D5A', AGO(2));
INSERT INTO Co_ColorFav(App_userid, UnionId, HexString, Rgb, Add_time) VALUES (0, 'unionid-su01', '#8CA6C9', 'R:140 G:166 B:201', AGO(2));
INSERT INTO Shop_feedback(user_id, user_name, mobile, feed_Type, content, status, add_time, source, replytime, replyman, replymsg, ClientNum) VALUES
 (2, '陈女士', '13700000002', 0, '乳胶漆什么时候到货？', 0, AGO(1), 'shop', 0, '', '', 'CL0001');
INSERT INTO Shop_user(id, nickname, real_name, gender, mobile, password, register_time, last_login_time, source, pushmessage, promoter_id, promoter_name,
  client_id, cusnum, user_level_id, latitude, longitude, cityCode, cityName, province, city, address, project, area, weixin_unionid, weixin_openid) VALUES
 (4, '黄先生', '黄磊', '男', '13700000004', '123456', AGO(30), AGO(12), '小程序', '', 1, '李明', 0, 'TU10040000001', 1, 22.543, 114.058, '440300',
  '深圳市', '广东省', '深圳市', '福田花园2栋', '3房2厅', 110, 'unionid-su04', 'openid-su04');

-- A consultant with no colorimeter yet, to register reader CR10001 to.
INSERT INTO Gy_Client(ID, Number, Name, real_name, is_real, Mobile, Password, WeChat, Address, UserType, OrgNum, CusNum, CusName, CityCode, CityName, StopFlag, CreateTime) VALUES
 (14, 'CL0014', '张伟', '张伟', TRUE, '13800000014', '123456', 'zhangwei-wx', '广州市海珠区示例街3号', '设计师', '01', 'TU10040000001', '智色体验服务中心', '440100', '广州市', FALSE, AGO(5));

-- The owner's room 客厅 has its VR cover, a picture the stand-in stores at start.
UPDATE Shop_user_PaletteMain SET FileUrl = 'https://img.pa.example/SmartColor/01/room/R100001.jpg' WHERE ID = 1;
