-- Server stand-in: tables (H2, MODE=MSSQLServer). Output keys are camelCased column names.
-- A view <Table>_<Action> serves POST /api/<Table>/<Action> as a paged list; <Table>_List serves List.
CREATE ALIAS AGO FOR 'stubserver.StubServer.ago';

CREATE TABLE Gy_CardType(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), Logo VARCHAR(50), OrgNum VARCHAR(10),
  BrandNum VARCHAR(20), BrandName VARCHAR(50), BrandLogo VARCHAR(50), OrderBy INT, Version INT, StopFlag BOOLEAN DEFAULT FALSE,
  FloorPrice DECIMAL(10,2), Columns INT);
CREATE TABLE App_ColorCard(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), Keyword VARCHAR(100), Remark VARCHAR(200),
  CardTypeNum VARCHAR(20), StopFlag BOOLEAN DEFAULT FALSE, Hue DOUBLE, H DOUBLE, C DOUBLE, L DOUBLE, A DOUBLE, B DOUBLE, Lrv INT,
  HexString VARCHAR(10), Orderby INT, HueIndex INT, CanTrial BOOLEAN DEFAULT FALSE, Source VARCHAR(50));
CREATE VIEW App_ColorCard_ListExtend AS SELECT c.*, t.Name AS CardTypeName, t.BrandName, t.FloorPrice, t.OrgNum AS BrandOrgNum
  FROM App_ColorCard c JOIN Gy_CardType t ON t.Number = c.CardTypeNum;
CREATE VIEW Gy_CardType_ListExtend AS SELECT t.*, (SELECT COUNT(*) FROM App_ColorCard c WHERE c.CardTypeNum = t.Number) AS CardCount FROM Gy_CardType t;

CREATE TABLE Gy_Customer(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(100), Alias VARCHAR(50), Tel VARCHAR(30), Mobile VARCHAR(20),
  Wechat VARCHAR(50), Email VARCHAR(100), Address VARCHAR(200), CityCode VARCHAR(20), CityName VARCHAR(50), CorpLatitude DOUBLE, CorpLongitude DOUBLE, OrgNum VARCHAR(10));
CREATE TABLE App_CustomerDevice(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), SerialNo VARCHAR(50), DeviceName VARCHAR(50), DeviceModel VARCHAR(50),
  CusNum VARCHAR(20), CusName VARCHAR(100), RegistClientNum VARCHAR(20), RegistIp VARCHAR(50), RegistTime BIGINT, LastLoginIp VARCHAR(50), LastloginDate BIGINT,
  Latitude DOUBLE, Longitude DOUBLE, CityCode VARCHAR(20), CityName VARCHAR(50), MobileType VARCHAR(20), MobileVersionName VARCHAR(20), MobileModel VARCHAR(50),
  MobileManufacturer VARCHAR(50), StopFlag BOOLEAN DEFAULT FALSE);
CREATE TABLE Gy_Client(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), real_name VARCHAR(50), is_real BOOLEAN DEFAULT FALSE, id_card VARCHAR(18),
  Mobile VARCHAR(20) UNIQUE, Password VARCHAR(50), WeChat VARCHAR(50), Address VARCHAR(200), UserType VARCHAR(20), AvatarUrl VARCHAR(300), UnionId VARCHAR(64),
  OpenId VARCHAR(64), OrgNum VARCHAR(10), CusNum VARCHAR(20), CusName VARCHAR(100), PayDiscount DECIMAL(6,3), Bank VARCHAR(100), Account VARCHAR(50),
  RegistrationCode VARCHAR(50), DeviceName VARCHAR(50), DeviceModel VARCHAR(50), DeviceSerial VARCHAR(50), Oemcode VARCHAR(20), SdkRev VARCHAR(20),
  FirmwareRev VARCHAR(20), AppVersion VARCHAR(20), MobileType VARCHAR(20), MobileVersionName VARCHAR(20), MobileModel VARCHAR(50), MobileManufacturer VARCHAR(50),
  Latitude DOUBLE, Longitude DOUBLE, CityCode VARCHAR(20), CityName VARCHAR(50), LastLoginIp VARCHAR(50), AndroidDeviceId VARCHAR(64),
  StopFlag BOOLEAN DEFAULT FALSE, CreateTime BIGINT, LastLoginTime BIGINT);
CREATE TABLE App_ColorReaderHistory(ID INT IDENTITY PRIMARY KEY, Name VARCHAR(20), H DOUBLE, C DOUBLE, L DOUBLE, A DOUBLE, B DOUBLE, Lrv INT,
  OrgNum VARCHAR(10), CusNum VARCHAR(20), ClientNum VARCHAR(20), Source VARCHAR(50), CreateTime BIGINT, CreateIp VARCHAR(50), MobileType VARCHAR(20),
  MobileVersionName VARCHAR(20), MobileModel VARCHAR(50), MobileManufacturer VARCHAR(50), AppVersion VARCHAR(20), Latitude DOUBLE, Longitude DOUBLE, SerialNo VARCHAR(50));

-- Palettes (调色板) and the rooms of an owner's scheme, each a main row with colour rows.
CREATE TABLE App_PaletteMain(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(100), OrgNum VARCHAR(10), ClientNum VARCHAR(20),
  FileUrl VARCHAR(300), Remark VARCHAR(200), StopFlag BOOLEAN DEFAULT FALSE, IsDemo BOOLEAN DEFAULT FALSE, IsShared BOOLEAN DEFAULT FALSE,
  SpaceNum VARCHAR(20), VRRoomNum VARCHAR(20), CreateTime BIGINT);
CREATE TABLE App_PaletteSub(ID INT IDENTITY PRIMARY KEY, MainId INT, L DOUBLE, A DOUBLE, B DOUBLE, HexString VARCHAR(10), Remark VARCHAR(100),
  SampleNum VARCHAR(20), SampleName VARCHAR(50), CardTypeName VARCHAR(50), CardTypeNum VARCHAR(20), BrandName VARCHAR(50), CardId INT, FloorPrice DECIMAL(10,2));
CREATE TABLE Shop_user_PaletteMain(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(100), ClientNum VARCHAR(20), shopuser_id INT,
  FileUrl VARCHAR(300), Remark VARCHAR(200), StopFlag BOOLEAN DEFAULT FALSE, IsShared BOOLEAN DEFAULT FALSE, IsLocked BOOLEAN DEFAULT FALSE,
  Area INT DEFAULT 0, DecoArea INT DEFAULT 0, VRRoomArea INT DEFAULT 0, Price DECIMAL(12,2) DEFAULT 0, SpaceNum VARCHAR(20), VRRoomNum VARCHAR(20),
  OldPaletteNum VARCHAR(20), CreateTime BIGINT);
CREATE TABLE Shop_user_PaletteSub(ID INT IDENTITY PRIMARY KEY, MainId INT, L DOUBLE, A DOUBLE, B DOUBLE, HexString VARCHAR(10), Remark VARCHAR(100),
  SampleNum VARCHAR(20), SampleName VARCHAR(50), CardTypeName VARCHAR(50), CardTypeNum VARCHAR(20), BrandName VARCHAR(50), CardId INT,
  FloorPrice DECIMAL(10,2), SampleArea DOUBLE DEFAULT 0);
CREATE TABLE Gy_SpaceType(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(10), Name VARCHAR(50), StopFlag BOOLEAN DEFAULT FALSE);
CREATE TABLE App_VRRoom(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), StyleNum VARCHAR(10), StyleName VARCHAR(50),
  SpaceTypeNum VARCHAR(10), FileUrl VARCHAR(100), RoomArea INT, StopFlag BOOLEAN DEFAULT FALSE);
CREATE TABLE App_VRRoomSample(ID INT IDENTITY PRIMARY KEY, VRRoomNum VARCHAR(20), Name VARCHAR(50), Points VARCHAR(1000), SampleArea DOUBLE);
CREATE VIEW App_VRRoom_ListExtend AS SELECT r.*, s.Name AS SpaceTypeName FROM App_VRRoom r LEFT JOIN Gy_SpaceType s ON s.Number = r.SpaceTypeNum;
CREATE TABLE App_Inspiration(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), OrgNum VARCHAR(10), SpaceTypeNum VARCHAR(10),
  FileUrl VARCHAR(300), Hex1 VARCHAR(10), Hex2 VARCHAR(10), Hex3 VARCHAR(10), Hex4 VARCHAR(10), Hex5 VARCHAR(10), Hex6 VARCHAR(10),
  Hue1 DOUBLE, Hue2 DOUBLE, Hue3 DOUBLE, Hue4 DOUBLE, Hue5 DOUBLE, Hue6 DOUBLE, StopFlag BOOLEAN DEFAULT FALSE);

CREATE VIEW App_PaletteMain_PaletteMainList AS SELECT m.*, (SELECT COUNT(*) FROM App_PaletteSub s WHERE s.MainId = m.ID) AS SubItemCount,
  f.L, f.A, f.B, f.HexString, c.Name AS ClientName FROM App_PaletteMain m
  LEFT JOIN App_PaletteSub f ON f.ID = (SELECT MIN(ID) FROM App_PaletteSub s WHERE s.MainId = m.ID) LEFT JOIN Gy_Client c ON c.Number = m.ClientNum;
CREATE VIEW App_PaletteMain_List AS SELECT * FROM App_PaletteMain_PaletteMainList;
CREATE VIEW App_PaletteMain_ListExtend AS SELECT m.*, m.ID AS MainId, s.ID AS SubId, s.L, s.A, s.B, s.HexString, s.Remark AS SubRemark, s.SampleNum,
  s.SampleName, s.CardTypeName, s.CardTypeNum, s.BrandName, s.CardId, s.FloorPrice, k.CanTrial
  FROM App_PaletteMain m LEFT JOIN App_PaletteSub s ON s.MainId = m.ID LEFT JOIN App_ColorCard k ON k.ID = s.CardId;
CREATE VIEW Shop_user_PaletteMain_ListExtend AS SELECT m.*, m.ID AS MainId, s.ID AS SubId, s.L, s.A, s.B, s.HexString, s.Remark AS SubRemark,
  s.SampleNum, s.SampleName, s.CardTypeName, s.CardTypeNum, s.BrandName, s.CardId, s.FloorPrice, s.SampleArea
  FROM Shop_user_PaletteMain m LEFT JOIN Shop_user_PaletteSub s ON s.MainId = m.ID;

-- The consultant's owners (业主) and their mini-program shop data.
CREATE TABLE Shop_user(id INT IDENTITY PRIMARY KEY, nickname VARCHAR(50), real_name VARCHAR(50), avatar VARCHAR(300), gender VARCHAR(4),
  mobile VARCHAR(20), password VARCHAR(50), birthday BIGINT, register_time BIGINT, last_login_time BIGINT, last_login_ip VARCHAR(50), source VARCHAR(50),
  pushmessage VARCHAR(200), StopFlag BOOLEAN DEFAULT FALSE, islock_scheme BOOLEAN DEFAULT FALSE, isSchemeShared BOOLEAN DEFAULT FALSE, promoter_id INT,
  promoter_name VARCHAR(50), client_id INT, cusnum VARCHAR(20), user_level_id INT, latitude DOUBLE, longitude DOUBLE, cityCode VARCHAR(20),
  cityName VARCHAR(50), province VARCHAR(50), city VARCHAR(50), wechat VARCHAR(50), address VARCHAR(200), project VARCHAR(100), area INT,
  weixin_unionid VARCHAR(64), weixin_openid VARCHAR(64), weixin_formid VARCHAR(64), favories VARCHAR(100), feedbackId INT DEFAULT 0);
CREATE VIEW Shop_user_PaletteMain_ShopUserSchemeList AS SELECT m.*, u.nickname, u.real_name, u.mobile, u.project, u.area AS ProjectArea,
  u.address AS ProjectAddress, u.isSchemeShared, u.islock_scheme FROM Shop_user_PaletteMain m JOIN Shop_user u ON u.id = m.shopuser_id;
CREATE TABLE Shop_feedback(id INT IDENTITY PRIMARY KEY, user_id INT, user_name VARCHAR(50), mobile VARCHAR(20), feed_Type INT, content VARCHAR(500),
  status INT DEFAULT 0, add_time BIGINT, source VARCHAR(20), replytime BIGINT, replyman VARCHAR(50), replymsg VARCHAR(500), ClientNum VARCHAR(20));
CREATE TABLE Shop_goods(id INT IDENTITY PRIMARY KEY, name VARCHAR(100), goods_brief VARCHAR(200), unit DOUBLE, retail_price DECIMAL(10,2),
  list_pic_url VARCHAR(300), primary_pic_url VARCHAR(300), paint_type INT);
CREATE TABLE Shop_user_goods(id INT IDENTITY PRIMARY KEY, user_id INT, goods_id INT, add_time BIGINT);
CREATE VIEW Shop_user_goods_List AS SELECT ug.*, g.name, g.goods_brief, g.retail_price, g.primary_pic_url FROM Shop_user_goods ug JOIN Shop_goods g ON g.id = ug.goods_id;
CREATE TABLE Shop_order(id INT IDENTITY PRIMARY KEY, order_sn VARCHAR(30), user_id INT, order_status INT, actual_price DECIMAL(10,2),
  consignee VARCHAR(50), mobile VARCHAR(20), address VARCHAR(200), add_time BIGINT);
CREATE TABLE Shop_order_goods(id INT IDENTITY PRIMARY KEY, order_id INT, goods_id INT, goods_name VARCHAR(100), goods_specifition_name_value VARCHAR(100),
  retail_price DECIMAL(10,2), number INT, list_pic_url VARCHAR(300));
CREATE TABLE Shop_footprint(id INT IDENTITY PRIMARY KEY, user_id INT, goods_id INT, add_time BIGINT);
CREATE TABLE Shop_collect(id INT IDENTITY PRIMARY KEY, user_id INT, value_id INT, type_id INT, add_time BIGINT);
CREATE TABLE Shop_ad(id INT IDENTITY PRIMARY KEY, ad_position_id INT, media_type INT, enabled BOOLEAN, image_url VARCHAR(300), name VARCHAR(50),
  link VARCHAR(300), link_type INT);
CREATE TABLE Shop_inquire(id INT IDENTITY PRIMARY KEY, question VARCHAR(100), option VARCHAR(100));

-- Colouring-service orders (调色订单) and the consultant's earnings.
CREATE TABLE App_ColouredOrder(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), OrgNum VARCHAR(10), ClientNum VARCHAR(20), CusNum VARCHAR(20),
  shopuser_id INT, Address VARCHAR(200), ContactName VARCHAR(50), Mobile VARCHAR(20), Remark VARCHAR(500), Fee DECIMAL(10,2) DEFAULT 0,
  Amount DECIMAL(10,2) DEFAULT 0, pay_status INT DEFAULT 0, pay_name VARCHAR(20), pay_time VARCHAR(30), pay_id VARCHAR(30), delivery_mode INT DEFAULT 0,
  delivery_com VARCHAR(50), delivery_billnum VARCHAR(50), CreateTime BIGINT);
CREATE TABLE App_ColouredOrderDetail(ID INT IDENTITY PRIMARY KEY, MainId INT, SampleName VARCHAR(50), SampleNum VARCHAR(20), L DOUBLE, A DOUBLE, B DOUBLE,
  HexString VARCHAR(10), BrandName VARCHAR(50), CardTypeName VARCHAR(50), CardTypeNum VARCHAR(20), Area DOUBLE, Weight DOUBLE);
CREATE VIEW App_ColouredOrder_ListExtend AS SELECT o.*, c.Name AS ClientName, c.Mobile AS ClientMobile, u.nickname AS ShopUser_name
  FROM App_ColouredOrder o LEFT JOIN Gy_Client c ON c.Number = o.ClientNum LEFT JOIN Shop_user u ON u.id = o.shopuser_id;
CREATE TABLE App_Settlement(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Order_id INT, ClientNum VARCHAR(20), CusNum VARCHAR(20),
  OrderMoney DECIMAL(10,2), ClientDiscount DECIMAL(6,3), ClientMoney DECIMAL(10,2), CreateMan VARCHAR(50), CreateTime BIGINT,
  IsPayClient BOOLEAN DEFAULT FALSE, Remark VARCHAR(200));
CREATE VIEW App_Settlement_ListExtend AS SELECT s.*, o.order_sn, o.add_time, o.actual_price, c.Name AS ClientName
  FROM App_Settlement s LEFT JOIN Shop_order o ON o.id = s.Order_id LEFT JOIN Gy_Client c ON c.Number = s.ClientNum;
CREATE TABLE App_PayBill(ID INT IDENTITY PRIMARY KEY, PayBillNum VARCHAR(30), SettlementId INT, ClientNum VARCHAR(20), PayMoney DECIMAL(10,2),
  PayName VARCHAR(50), PayTime VARCHAR(30), Bank VARCHAR(100), Account VARCHAR(50), CreateMan VARCHAR(50), CreateTime BIGINT, Remark VARCHAR(200));
CREATE VIEW App_PayBill_ListExtend AS SELECT p.*, s.CreateTime AS SettleTime, o.order_sn, c.Name AS ClientName FROM App_PayBill p
  LEFT JOIN App_Settlement s ON s.ID = p.SettlementId LEFT JOIN Shop_order o ON o.id = s.Order_id LEFT JOIN Gy_Client c ON c.Number = p.ClientNum;
-- Orders of a consultant's owners with the consultant's share (internal view).
CREATE VIEW V_Income AS SELECT o.*, u.promoter_id, c.Number AS ClientNum, c.PayDiscount, s.ID AS SettlementId,
  o.actual_price * c.PayDiscount AS Income FROM Shop_order o JOIN Shop_user u ON u.id = o.user_id LEFT JOIN Gy_Client c ON c.ID = u.promoter_id
  LEFT JOIN App_Settlement s ON s.Order_id = o.id;
CREATE TABLE App_PaletteShareTemplate(ID INT IDENTITY PRIMARY KEY, Name VARCHAR(50), OrgNum VARCHAR(10), CusNum VARCHAR(20), IsSys BOOLEAN DEFAULT FALSE,
  StopFlag BOOLEAN DEFAULT FALSE, ImageFileUrl VARCHAR(300), QcRedirectUrl VARCHAR(300), QcSize INT, QcPosX INT, QcPosY INT, TitlePosX INT,
  TitlePosY INT, FontSize INT, FontColor VARCHAR(10), UserTitle VARCHAR(50), CusName VARCHAR(100), CusMobile VARCHAR(20), CreateTime BIGINT);

-- /api/palette: inspirations (灵感); /api/color: popular colours and favourites; /api/scheme: owners' favourite palettes.
CREATE TABLE Pa_Palette(ID INT IDENTITY PRIMARY KEY, Name VARCHAR(100), Nickname VARCHAR(50), UnionId VARCHAR(64), App_userid INT,
  Remark VARCHAR(200), FileUrl VARCHAR(300), StopFlag BOOLEAN DEFAULT FALSE, CusNum VARCHAR(20), Add_time BIGINT);
CREATE TABLE Pa_PaletteSub(ID INT IDENTITY PRIMARY KEY, PaletteId INT, Spaceame VARCHAR(50), HexString VARCHAR(10));
CREATE TABLE Pa_Favories(ID INT IDENTITY PRIMARY KEY, App_userid INT, UnionId VARCHAR(64), PaletteId INT, Add_time BIGINT);
CREATE VIEW V_Palette AS SELECT p.*, (SELECT COUNT(*) FROM Pa_PaletteSub s WHERE s.PaletteId = p.ID) AS SubItemCount FROM Pa_Palette p;
CREATE TABLE Co_ColorType(ID INT IDENTITY PRIMARY KEY, Name VARCHAR(50), Logo_url VARCHAR(300), File_url VARCHAR(300), Hexstring VARCHAR(10),
  Description VARCHAR(200), Isshow INT DEFAULT 1);
CREATE TABLE Co_Color(ID INT IDENTITY PRIMARY KEY, TypeId INT, Hexstring VARCHAR(10), Title VARCHAR(50), Name_en VARCHAR(50), Name VARCHAR(50),
  Introduce VARCHAR(500), Design_title VARCHAR(100), Design_content VARCHAR(1000));
CREATE TABLE Co_ColorCase(ID INT IDENTITY PRIMARY KEY, Color_id INT, Case_name VARCHAR(50), Hex1 VARCHAR(10), Hex2 VARCHAR(10), Hex3 VARCHAR(10),
  Hex4 VARCHAR(10), Hex5 VARCHAR(10));
CREATE TABLE Co_CaseFav(ID INT IDENTITY PRIMARY KEY, App_userid INT, UnionId VARCHAR(64), Name VARCHAR(100), Hex1 VARCHAR(10), Hex2 VARCHAR(10),
  Hex3 VARCHAR(10), Hex4 VARCHAR(10), Hex5 VARCHAR(10), Add_time BIGINT);
CREATE TABLE Co_ColorFav(ID INT IDENTITY PRIMARY KEY, App_userid INT, UnionId VARCHAR(64), HexString VARCHAR(10), Rgb VARCHAR(50), Add_time BIGINT);
CREATE TABLE Sc_Favorite(ID INT IDENTITY PRIMARY KEY, User_id INT, PaletteId INT, Add_time BIGINT);

-- What the stand-in sent instead of the real thing (SMS, push notices, WeChat template messages).
CREATE TABLE Stub_Message(ID INT IDENTITY PRIMARY KEY, Kind VARCHAR(50), Target VARCHAR(100), Title VARCHAR(200), Content VARCHAR(2000),
  Body VARCHAR(100000), CreateTime BIGINT);

-- The scene pictures the simulation can lay a colour on (FileUrl under …/ImagesStore/02/Space/).
CREATE TABLE Gy_Space(ID INT IDENTITY PRIMARY KEY, Number VARCHAR(20), Name VARCHAR(50), FileUrl VARCHAR(100), StopFlag BOOLEAN DEFAULT FALSE);
