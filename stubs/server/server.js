'use strict';
// Stand-in for every host the app talks to: data, app, user, fav, sign and sync, told apart by
// path on one port. Entries come from data.json; accounts, favourites, inboxes, devices, uploads,
// orders and sync commits are kept in memory (and in --state FILE when given).
// Usage: node stubs/server/server.js [--port 8765] [--state /tmp/x/state.json] [--data FILE] [--log]
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');

const argv = process.argv.slice(2);
const arg = (name, def) => { const i = argv.indexOf('--' + name); return i >= 0 && argv[i + 1] ? argv[i + 1] : def; };
const PORT = parseInt(arg('port', '8765'), 10);
const STATE_FILE = arg('state', null);
const LOG = argv.includes('--log');
const DATA = JSON.parse(fs.readFileSync(arg('data', path.join(__dirname, 'data.json')), 'utf8'));

// Keys of the app's haze encoding: the fav host uses CommonFieldBase.HAZE_KEY, the sync host the
// default key of CSCloudPresenter / CSHazeGsonConverterFactory.create(Gson).
const HAZE_KEY_FAV = 'ijew.haze.key.v1';
const HAZE_KEY_SYNC = 'clover.haze.key.v1';
const APP_NAME = 'jewel_android';
const LANGS = ['zh-hans', 'zh-hk', 'zh-tw'];
const MAGAZINE_PARTS = ['feature_jewel', 'column_jewel', 'opinion_jewel', 'news_jewel', 'events_jewel'];
const TYPE_OF = { video_jewel: 2, brands_jewel: 7, wiki_jewel: 7, wiki_focus_jewel: 7 };
const SIGN_SECRET = crypto.randomBytes(16);
const PAGE = DATA.page_size || 6;
const SYNC_PAGE = 50;

// ---------- entries ----------
const DAY = 86400;
const NEWEST = Math.floor(Date.parse(DATA.newest + 'T09:00:00Z') / 1000);
const esc = (s) => String(s == null ? '' : s).replace(/[&<>"']/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
const img = (key, w, h) => `{S}/media/img/${key}-${w}x${h}.png`;
const ymd = (ts) => new Date(ts * 1000).toISOString().slice(0, 10);

function makeEntry(src, type, day, defaults) {
  const key = 'e' + src.id;
  const ts = src.pubdate ? Math.floor(Date.parse(src.pubdate + 'T09:00:00Z') / 1000) : NEWEST - day * DAY;
  const source = src.source || defaults.source;
  const author = src.author || defaults.author;
  const related = src.related || [];
  const e = {
    guid: src.id, cloud_guid: src.id, type, title: src.title, summary: src.summary,
    content: `<p class="lead">${esc(src.summary)}</p><p><img src="${img(key, 800, 600)}" alt=""></p>` +
      `<p>${esc(src.body || `${src.title}: ${src.summary} Written by ${author} for ${source}.`)}</p>`,
    source, author, pubdate: ymd(ts), pubdate_timestamp: ts,
    cover: img(key, 640, 360), cover_hd: img(key, 1280, 720), cover_thumb: img(key, 240, 240),
    cover_thumb_hd: img(key, 480, 480), cover_landscape: img(key, 640, 360),
    cover_landscape_hd: img(key, 1280, 720), cover_landscape_568h: img(key, 1136, 640),
    link_share: `{S}/share/${src.id}`,
    is_focus: src.focus ? 1 : 0, is_banner: src.banner ? 1 : 0, news_count: related.length,
    entry_imgs: [img(key, 800, 600)],
    ui_sets: { is_focus_title_hidden: src.hide_title ? 1 : 0, is_focus_pin: src.pin ? 1 : 0, focus_pin_group: src.pin || 0 },
  };
  if (src.lat != null) { e.latitude = src.lat; e.longitude = src.lng; }
  if (type === 2) e.link_video = `{S}/media/video/${key}.mp4`;
  if (src.banner) {
    e.link_website = src.banner.link;
    e.title_website = src.banner.title_website;
    e.track_urls = [`{S}/app/track/${src.banner.ad}?ts=timestamp`];
  }
  if (src.album) {
    e.album = [];
    for (let k = 1; k <= src.album; k++) {
      e.album.push({ title: `${src.title} (${k})`, cover: img(`${key}a${k}`, 640, 480), cover_thumb: img(`${key}a${k}`, 240, 240) });
    }
  }
  Object.defineProperty(e, 'related', { value: related, enumerable: false });
  return e;
}

const LISTS = {};
const BY_ID = new Map();
Object.keys(DATA.lists).forEach((alias, aliasIndex) => {
  const part = MAGAZINE_PARTS.indexOf(alias);
  LISTS[alias] = DATA.lists[alias].map((src, i) => {
    const day = part >= 0 ? i * MAGAZINE_PARTS.length + part : i + (aliasIndex % 3);
    const e = makeEntry(src, TYPE_OF[alias] || 1, day, { source: 'Lustre Desk', author: 'The Editors' });
    BY_ID.set(e.guid, e);
    return e;
  });
});
const SHOPS = new Map(DATA.shops.map((s, i) => [s.id, makeEntry(s, 5, i, { source: '', author: 'Shop Guide' })]));
SHOPS.forEach((e, id) => BY_ID.set(id, e));
// The magazine tab shows every category's entries: focus entries first, then newest first.
LISTS.magazine_jewel = [].concat(...MAGAZINE_PARTS.map((a) => LISTS[a] || []))
  .sort((a, b) => (b.is_focus - a.is_focus) || (b.pubdate_timestamp - a.pubdate_timestamp));
const SEARCHABLE = [...new Set(Object.keys(LISTS).filter((a) => a !== 'magazine_jewel').flatMap((a) => LISTS[a]))]
  .sort((a, b) => b.pubdate_timestamp - a.pubdate_timestamp);

// A page that has more after it ends with a type-888 entry whose cloud_guid is the next page. Its
// title starts with the last entry's letter and sorts after it, so a title sort keeps it last.
function pageOf(list, page, size) {
  size = size || PAGE;
  const start = (page - 1) * size;
  const items = list.slice(start, start + size);
  if (start + size < list.length) {
    const last = items[items.length - 1];
    items.push({ guid: 0, cloud_guid: page + 1, type: 888, title: last.title.charAt(0) + '\u2026', summary: '',
      source: '', author: '', pubdate: '', pubdate_timestamp: 0, is_focus: 0, is_banner: 0, news_count: 0 });
  }
  return items;
}

// ---------- state ----------
const state = { users: {}, tokens: {}, sessions: {}, uploads: {}, appDevices: {}, feedback: [], tracks: {},
  orders: {}, commits: {}, seq: 1 };
if (STATE_FILE && fs.existsSync(STATE_FILE)) Object.assign(state, JSON.parse(fs.readFileSync(STATE_FILE, 'utf8')));
let saveTimer = null;
function changed() {
  if (!STATE_FILE || saveTimer) return;
  saveTimer = setTimeout(saveNow, 100);
}
function saveNow() {
  saveTimer = null;
  if (!STATE_FILE) return;
  fs.mkdirSync(path.dirname(STATE_FILE), { recursive: true });
  fs.writeFileSync(STATE_FILE + '.tmp', JSON.stringify(state));
  fs.renameSync(STATE_FILE + '.tmp', STATE_FILE);
}
const nextId = () => state.seq++;
const randomToken = (n) => crypto.randomBytes(n || 24).toString('hex');
const now = () => Math.floor(Date.now() / 1000);

function hashPassword(pw, salt) {
  salt = salt || crypto.randomBytes(16).toString('hex');
  return { salt, hash: crypto.scryptSync(pw, salt, 32).toString('hex') };
}
function passwordOk(u, pw) {
  const h = hashPassword(String(pw || ''), u.pw.salt).hash;
  return crypto.timingSafeEqual(Buffer.from(h, 'hex'), Buffer.from(u.pw.hash, 'hex'));
}
function findUser(login) {
  const l = String(login || '').trim().toLowerCase();
  return Object.values(state.users).find((u) => u.username.toLowerCase() === l || u.email.toLowerCase() === l);
}
function maskEmail(e) { const [n, d] = e.split('@'); return n.charAt(0) + '***@' + d; }
function userJson(u) {
  return { id: u.id, username: u.username, nickname: u.nickname, masked_email: maskEmail(u.email),
    avatar: u.avatar ? `{S}/media/uploads/${u.avatar}` : '', cover: u.cover ? `{S}/media/uploads/${u.cover}` : '',
    info: { bio: u.info.bio, location: u.info.location }, created_at: u.created_at };
}
function addInbox(u, title, summary) {
  u.inbox.unshift({ token: randomToken(8), title, summary, published_at: now(), read: false });
}
function inboxJson(m) {
  return { token: m.token, url: `{S}/m/inbox/${m.token}`, read: m.read, user_nickname: 'The Editors',
    user_username: 'editors', user_avatar_url: img('editors', 96, 96), title: m.title, summary: m.summary,
    published_at: m.published_at };
}
// Device fields come as the bracketed form keys of Presenter.getDeviceInfo.
function deviceFrom(form) {
  const uuid = form['device[device_uuid]'];
  if (!uuid) return null;
  return { device_uuid: uuid, device_model: form['device[device_model]'] || '', device_name: form['device[device_name]'] || '',
    os_version: form['device[os_version]'] || '', app_version: form['device[app_version]'] || '', updated_at: now() };
}
function keepDevice(u, form) {
  const d = deviceFrom(form);
  if (!d) return false;
  const isNew = !u.devices[d.device_uuid];
  u.devices[d.device_uuid] = d;
  return isNew;
}
function issueToken(u) { const t = randomToken(); state.tokens[t] = u.id; return t; }
function dropUser(u) {
  for (const [t, id] of Object.entries(state.tokens)) if (id === u.id) delete state.tokens[t];
  for (const [s, v] of Object.entries(state.sessions)) if (v.user === u.id) delete state.sessions[s];
  [u.avatar, u.cover].forEach((f) => f && delete state.uploads[f]);
  delete state.commits[u.id];
  delete state.users[u.id];
}
function favCount(token) {
  return Object.values(state.users).filter((u) => u.favs[token]).length;
}
function countStr(n) { return n < 1000 ? String(n) : (n / 1000).toFixed(1).replace(/\.0$/, '') + 'k'; }
const TOKEN_RE = /^(.+)_(\d+)$/;

// ---------- haze encoding (see CSCloudPresenter.encodeData / CSHazeGsonConverterFactory) ----------
function hazeXor(buf, key, salt) {
  const k = Buffer.from(key + salt, 'utf8');
  const out = Buffer.alloc(buf.length);
  for (let i = 0; i < buf.length; i++) out[i] = buf[i] ^ k[i % k.length];
  return out;
}
const hazeEncode = (text, key, salt) => hazeXor(Buffer.from(text, 'utf8'), key, String(salt)).toString('base64');
const hazeDecode = (b64, key, salt) => hazeXor(Buffer.from(String(b64).trim(), 'base64'), key, String(salt)).toString('utf8');

// ---------- http helpers ----------
class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
const errorBody = (message) => ({ success: false, errors: [{ message }], alert: { title: message } });

function out(ctx, status, body, type, headers) {
  ctx.res.writeHead(status, Object.assign({ 'Content-Type': type, 'Content-Length': body.length }, headers || {}));
  ctx.res.end(body);
}
const fill = (text, ctx) => text.split('{S}').join(ctx.base);
function json(ctx, status, obj, headers) {
  out(ctx, status, Buffer.from(fill(JSON.stringify(obj), ctx)), 'application/json; charset=utf-8', headers);
}
// Haze answer: {salt, haze} unless the request asked for raw=1.
function hazeJson(ctx, key, obj) {
  const text = fill(JSON.stringify(obj), ctx);
  if (ctx.q.raw === '1') return out(ctx, 200, Buffer.from(text), 'application/json; charset=utf-8');
  const salt = ctx.req.headers['icty-time'] || String(now());
  json(ctx, 200, { salt, haze: hazeEncode(text, key, salt) });
}
function hazeBody(ctx, key) {
  const text = ctx.body.toString('utf8');
  const salt = ctx.req.headers['icty-time'];
  if (ctx.q.encoded !== '1') {
    try { return JSON.parse(text); } catch (e) { if (ctx.q.encoded === '0') fail(400, 'The body is not JSON.'); }
  }
  if (!salt) fail(400, 'The icty-time header is missing.');
  try { return JSON.parse(hazeDecode(text, key, salt)); } catch (e) { return fail(400, 'The body could not be decoded.'); }
}
function page(ctx, status, title, html, headers) {
  const doc = `<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">` +
    `<title>${esc(title)}</title><style>body{font-family:sans-serif;margin:16px;color:#333}input,textarea{display:block;width:100%;margin:4px 0 12px}</style>` +
    `</head><body><h1>${esc(title)}</h1>${html}</body></html>`;
  out(ctx, status, Buffer.from(fill(doc, ctx)), 'text/html; charset=utf-8', headers);
}
function form(ctx) {
  if (ctx._form) return ctx._form;
  const type = ctx.req.headers['content-type'] || '';
  let f = {};
  if (type.startsWith('application/json')) {
    try { f = JSON.parse(ctx.body.toString('utf8') || '{}'); } catch (e) { fail(400, 'The body is not JSON.'); }
  } else if (!type.startsWith('multipart/')) {
    f = Object.fromEntries(new URLSearchParams(ctx.body.toString('utf8')));
  }
  return (ctx._form = f);
}
function multipart(ctx) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(ctx.req.headers['content-type'] || '');
  if (!m) fail(400, 'A multipart body is expected.');
  const sep = Buffer.from('--' + (m[1] || m[2]));
  const parts = {};
  let pos = ctx.body.indexOf(sep);
  while (pos >= 0) {
    const start = pos + sep.length;
    if (ctx.body.slice(start, start + 2).toString() === '--') break;
    const next = ctx.body.indexOf(sep, start);
    if (next < 0) break;
    const chunk = ctx.body.slice(start + 2, next - 2);
    const headEnd = chunk.indexOf('\r\n\r\n');
    const head = chunk.slice(0, headEnd).toString('utf8');
    const name = /name="([^"]*)"/i.exec(head);
    if (name) parts[name[1]] = { data: chunk.slice(headEnd + 4), type: (/content-type:\s*(\S+)/i.exec(head) || [])[1] };
    pos = next;
  }
  return parts;
}
function authToken(ctx) {
  const h = ctx.req.headers;
  if (h['x-auth-token']) return h['x-auth-token'];
  const m = /^(?:Bearer|Token)\s+(?:token=)?"?([^"\s]+)"?/i.exec(h.authorization || '');
  return m ? m[1] : ctx.q.auth_token;
}
function currentUser(ctx) {
  const id = state.tokens[authToken(ctx)];
  return id ? state.users[id] : null;
}
function needUser(ctx) { return currentUser(ctx) || fail(401, 'Please sign in again.'); }
function sessionUser(ctx) {
  const m = /(?:^|;\s*)jewel_session=([^;]+)/.exec(ctx.req.headers.cookie || '');
  const s = m && state.sessions[m[1]];
  return s ? state.users[s.user] : null;
}
const LANG_HITS = {};  // list/search/related requests per lang, for /_admin/state
function listOpts(ctx) {
  if (!LANGS.includes(ctx.params.lang)) fail(404, 'Unknown language.');
  LANG_HITS[ctx.params.lang] = (LANG_HITS[ctx.params.lang] || 0) + 1;
  return Math.max(1, parseInt(ctx.q.page, 10) || 1);
}

// ---------- placeholder media ----------
const CRC = new Int32Array(256).map((_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c; });
function crc32(buf) { let c = -1; for (const b of buf) c = CRC[(c ^ b) & 255] ^ (c >>> 8); return (c ^ -1) >>> 0; }
function pngChunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
const pngCache = new Map();
// A solid PNG of the size the name asks for (name-WxH.png), coloured from the rest of the name.
function placeholderPng(name) {
  if (pngCache.has(name)) return pngCache.get(name);
  const m = /^(.*?)(?:-(\d+)x(\d+))?\.png$/.exec(name);
  const w = Math.min(parseInt(m[2], 10) || 320, 2048), h = Math.min(parseInt(m[3], 10) || 180, 2048);
  const rgb = crypto.createHash('md5').update(m[1]).digest().slice(0, 3).map((v) => 96 + (v % 128));
  const row = Buffer.alloc(1 + w * 3);
  for (let x = 0; x < w; x++) rgb.copy(row, 1 + x * 3);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  const png = Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), pngChunk('IHDR', ihdr),
    pngChunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(h).fill(row)))), pngChunk('IEND', Buffer.alloc(0))]);
  if (pngCache.size > 300) pngCache.clear();
  pngCache.set(name, png);
  return png;
}
// An MP4 with a file-type box and an empty movie header: a placeholder with no tracks.
function placeholderMp4() {
  const box = (type, data) => { const b = Buffer.alloc(8); b.writeUInt32BE(8 + data.length); b.write(type, 4); return Buffer.concat([b, data]); };
  const mvhd = Buffer.alloc(100);
  mvhd.writeUInt32BE(1000, 12); mvhd.writeUInt32BE(0x00010000, 20); mvhd.writeUInt16BE(0x0100, 24);
  [0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000].forEach((v, i) => mvhd.writeUInt32BE(v, 36 + i * 4));
  mvhd.writeUInt32BE(1, 96);
  return Buffer.concat([box('ftyp', Buffer.from('isom\0\0\x02\0isommp41', 'latin1')), box('moov', box('mvhd', mvhd))]);
}
const MP4 = placeholderMp4();

// ---------- routes ----------
const ROUTES = [];
function on(method, pattern, handler) {
  const names = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, n) => { names.push(n); return '([^/]+)'; }) + '/?$');
  ROUTES.push({ method, re, names, handler });
}

// Data host (jewel ListService)
on('GET', '/app/jewel/list/:alias/:lang', (ctx) => {
  const p = listOpts(ctx);
  const list = LISTS[ctx.params.alias] || fail(404, 'Unknown list.');
  json(ctx, 200, pageOf(list, p, (DATA.page_sizes || {})[ctx.params.alias]));
});
on('GET', '/app/jewel/search/:lang', (ctx) => {
  const p = listOpts(ctx);
  const words = String(ctx.q.search_text || '').toLowerCase().split(/\s+/).filter(Boolean);
  const hits = words.length ? SEARCHABLE.filter((e) => {
    const text = [e.title, e.summary, e.source, e.author].join(' ').toLowerCase();
    return words.every((w) => text.includes(w));
  }) : [];
  json(ctx, 200, pageOf(hits, p));
});
on('GET', '/api/news/related/:id/:lang', (ctx) => {
  listOpts(ctx);
  const e = BY_ID.get(parseInt(ctx.params.id, 10)) || fail(404, 'Unknown entry.');
  json(ctx, 200, { [ctx.params.id]: (e.related || []).map((id) => SHOPS.get(id) || BY_ID.get(id)).filter(Boolean) });
});
on('GET', '/app/jewel/category/jewel', (ctx) => {
  const item = (c) => Object.assign({ cover: img('cat-' + c.alias, 320, 180) }, c);
  const mag = DATA.categories.filter((c) => c.alias === 'magazine_jewel' || MAGAZINE_PARTS.includes(c.alias));
  const phone = DATA.categories.filter((c) => !MAGAZINE_PARTS.includes(c.alias));
  json(ctx, 200, { categories: { iphone: phone.map(item), magazine_jewel: mag.map(item) } });
});
on('POST', '/api/cloud/list/exchange', (ctx) => {
  const tokens = String(form(ctx).reses || '').split(',').map((t) => t.trim()).filter(Boolean);
  const found = [];
  for (const t of tokens) {
    const m = TOKEN_RE.exec(t);
    const e = m && BY_ID.get(parseInt(m[2], 10));
    if (e && m[1] === 'jewel' + e.type) found.push(e);
  }
  json(ctx, 200, found);
});
on('GET', '/share/:id', (ctx) => {
  const e = BY_ID.get(parseInt(ctx.params.id, 10)) || fail(404, 'Unknown entry.');
  page(ctx, 200, e.title, `<p><i>${esc(e.source)} · ${esc(e.pubdate)}</i></p><img src="${e.cover}" width="100%">${e.content}`);
});

// App host (clover_app CSBaseApiController URLs)
function appOf(ctx) { return ctx.params.app === APP_NAME ? DATA.app : fail(404, 'Unknown app.'); }
on('GET', '/app/:app/version', (ctx) => json(ctx, 200, appOf(ctx).version));
on('GET', '/app/:app/honored', (ctx) => json(ctx, 200, appOf(ctx).honored));
on('GET', '/app/:app/intro', (ctx) => json(ctx, 200, appOf(ctx).intro));
on('GET', '/app/:app/privacy', (ctx) => page(ctx, 200, 'Privacy', `<p>${esc(appOf(ctx).privacy)}</p>`));
on('GET', '/app/:app/agreement', (ctx) => page(ctx, 200, 'User agreement', `<p>${esc(appOf(ctx).agreement)}</p>`));
const FEEDBACK_FIELDS = ['app_udid', 'app_build', 'app_version', 'app_os', 'app_model', 'lang', 'vendor'];
on('GET', '/app/:app/feedback', (ctx) => {
  const hidden = FEEDBACK_FIELDS.map((k) => `<input type="hidden" name="${k}" value="${esc(ctx.q[k])}">`).join('');
  const mine = state.feedback.filter((f) => f.app_udid && f.app_udid === ctx.q.app_udid).length;
  page(ctx, 200, 'Feedback', `<p>${esc(appOf(ctx).feedback)}</p>${mine ? `<p>You have sent ${mine} note(s) so far.</p>` : ''}` +
    `<form method="post">${hidden}<label>Contact (optional)<input name="contact"></label>` +
    `<label>Your note<textarea name="message" rows="6"></textarea></label><button>Send</button></form>`);
});
on('POST', '/app/:app/feedback', (ctx) => {
  appOf(ctx);
  const f = form(ctx);
  if (!String(f.message || '').trim()) return page(ctx, 422, 'Feedback', '<p>Please write a note first.</p>');
  const entry = { at: now(), message: String(f.message).slice(0, 4000), contact: f.contact || '' };
  FEEDBACK_FIELDS.forEach((k) => { entry[k] = f[k] || ctx.q[k] || ''; });
  state.feedback.push(entry);
  changed();
  page(ctx, 200, 'Thank you', `<p>Your note #${state.feedback.length} reached the editors.</p>`);
});
on('POST', '/app/:app/devices', (ctx) => {
  appOf(ctx);
  const f = form(ctx);
  if (!f.uuid) fail(422, 'uuid is missing.');
  const d = { uuid: f.uuid, version: f.version || '', vendor: f.vendor || '', channel: ctx.q.vendor || '',
    app_ver: ctx.q.app_ver || '', lang: ctx.q.lang || '', registered_at: (state.appDevices[f.uuid] || {}).registered_at || now(), updated_at: now() };
  state.appDevices[f.uuid] = d;
  changed();
  json(ctx, 200, { success: true, device: d });
});
on('GET', '/app/:app/devices', (ctx) => { appOf(ctx); json(ctx, 200, { devices: Object.values(state.appDevices) }); });
on('GET', '/app/apps/:slug', (ctx) => page(ctx, 200, ctx.params.slug.replace(/-/g, ' '), '<p>More about this soon.</p>'));
on('GET', '/app/media/:file', (ctx) => {
  if (!/\.png$/.test(ctx.params.file)) fail(404, 'Unknown file.');
  out(ctx, 200, placeholderPng(ctx.params.file), 'image/png');
});
on('GET', '/app/track/:ad', (ctx) => {
  const t = state.tracks[ctx.params.ad] || (state.tracks[ctx.params.ad] = { count: 0, last: '' });
  t.count++; t.last = ctx.q.ts || '';
  changed();
  ctx.res.writeHead(204); ctx.res.end();
});

// Media
on('GET', '/media/img/:file', (ctx) => {
  if (!/\.png$/.test(ctx.params.file)) fail(404, 'Unknown image.');
  out(ctx, 200, placeholderPng(ctx.params.file), 'image/png', { 'Cache-Control': 'max-age=86400' });
});
on('GET', '/media/video/:file', (ctx) => {
  const id = parseInt((/^e(\d+)\.mp4$/.exec(ctx.params.file) || [])[1], 10);
  if (!BY_ID.has(id) || !BY_ID.get(id).link_video) fail(404, 'Unknown video.');
  out(ctx, 200, MP4, 'video/mp4');
});
on('GET', '/media/uploads/:id', (ctx) => {
  const u = state.uploads[ctx.params.id] || fail(404, 'Unknown file.');
  out(ctx, 200, Buffer.from(u.data, 'base64'), u.type);
});

// User host (CSUserService)
function signedIn(ctx, u, status) {
  json(ctx, status || 200, { success: true, auth_token: issueToken(u), user: userJson(u) });
  changed();
}
on('POST', '/api/users/sign_in', (ctx) => {
  const f = form(ctx);
  const u = findUser(f['user[login]']);
  if (!u || !passwordOk(u, f['user[password]'])) fail(422, 'Wrong user name or password.');
  if (keepDevice(u, f)) addInbox(u, 'New sign-in', `Your account was used on ${f['device[device_name]'] || 'a new device'}.`);
  signedIn(ctx, u);
});
on('POST', '/api/users/sign_up', (ctx) => {
  const f = form(ctx);
  const username = String(f['user[username]'] || '').trim();
  const email = String(f['user[email]'] || '').trim();
  const pw = String(f['user[password]'] || '');
  if (!/^[\w.\-]{2,30}$/.test(username)) fail(422, 'The user name needs 2 to 30 letters, digits, dots or dashes.');
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(422, 'Please give a valid e-mail address.');
  if (pw.length < 6) fail(422, 'The password needs at least 6 characters.');
  if (findUser(username)) fail(422, 'This user name is taken.');
  if (findUser(email)) fail(422, 'This e-mail address already has an account.');
  const id = String(nextId());
  const u = state.users[id] = { id: parseInt(id, 10), username, email, pw: hashPassword(pw), nickname: username,
    info: { bio: '', location: '' }, avatar: null, cover: null, created_at: now(), devices: {}, inbox: [], favs: {}, claims: [] };
  keepDevice(u, f);
  addInbox(u, 'Welcome', `Hello ${username}, your account is ready. Tap the heart on any story to keep it.`);
  signedIn(ctx, u);
});
on('POST', '/api/users/sign_out', (ctx) => {
  const t = form(ctx).auth_token || authToken(ctx);
  const known = !!state.tokens[t];
  delete state.tokens[t];
  changed();
  json(ctx, 200, { success: known });
});
function productsInfo(u) {
  const info = {};
  u.claims.forEach((c) => { info[c.product_id] = 0; });
  Object.values(state.orders).filter((o) => o.user === u.id).forEach((o) => { info[o.product] = 0; });
  return info;
}
on('GET', '/api/users/me', (ctx) => {
  const u = needUser(ctx);
  json(ctx, 200, { success: true, user: userJson(u), products_info: productsInfo(u) });
});
on('POST', '/api/users/me', (ctx) => {
  const u = needUser(ctx);
  const f = form(ctx);
  if (f['user[nickname]'] != null) {
    const nick = String(f['user[nickname]']).trim();
    if (!nick || nick.length > 40) fail(422, 'The nickname needs 1 to 40 characters.');
    u.nickname = nick;
  }
  if (f['user[info][bio]'] != null) u.info.bio = String(f['user[info][bio]']).slice(0, 500);
  if (f['user[info][location]'] != null) u.info.location = String(f['user[info][location]']).slice(0, 100);
  changed();
  json(ctx, 200, { success: true, user: userJson(u) });
});
['avatar', 'cover'].forEach((kind) => on('POST', '/api/users/me/' + kind, (ctx) => {
  const u = needUser(ctx);
  const part = multipart(ctx)[kind] || fail(422, `The "${kind}" picture is missing.`);
  const d = part.data;
  const type = d[0] === 0x89 && d[1] === 0x50 ? 'image/png' : d[0] === 0xff && d[1] === 0xd8 ? 'image/jpeg' : null;
  if (!type) fail(422, 'Please choose a JPEG or PNG picture.');
  if (u[kind]) delete state.uploads[u[kind]];
  const id = `${kind}-${u.id}-${randomToken(6)}.${type === 'image/png' ? 'png' : 'jpg'}`;
  state.uploads[id] = { type, data: d.toString('base64') };
  u[kind] = id;
  changed();
  json(ctx, 200, { success: true, user: userJson(u) });
}));
on('POST', '/api/users/me/mark_paid', (ctx) => {
  const u = needUser(ctx);
  const f = form(ctx);
  if (!f.product_id) fail(422, 'product_id is missing.');
  // Nothing here can confirm a purchase, so the claim is kept and the product stays unpaid.
  u.claims.push({ order_id: f.order_id || '', product_id: f.product_id, purchase_token: f.purchase_token || '', at: now(), status: 'unpaid' });
  changed();
  json(ctx, 200, { success: false, products_info: productsInfo(u) });
});
on('POST', '/api/users/devices', (ctx) => {
  const u = needUser(ctx);
  if (!keepDevice(u, form(ctx)) && !deviceFrom(form(ctx))) fail(422, 'device[device_uuid] is missing.');
  changed();
  json(ctx, 200, { success: true, devices: Object.values(u.devices) });
});
on('POST', '/api/users/session', (ctx) => {
  const u = needUser(ctx);
  const sid = randomToken(16);
  state.sessions[sid] = { user: u.id, device_id: form(ctx).device_id || '', created_at: now() };
  changed();
  json(ctx, 200, { success: true, cookie: `jewel_session=${sid}`, session_id: sid },
    { 'Set-Cookie': `jewel_session=${sid}; Path=/; HttpOnly` });
});
on('GET', '/api/users/me/inbox', (ctx) => json(ctx, 200, { entries: needUser(ctx).inbox.map(inboxJson) }));
on('POST', '/api/users/me/inbox/:token/read', (ctx) => {
  const m = needUser(ctx).inbox.find((x) => x.token === ctx.params.token) || fail(404, 'Unknown message.');
  m.read = true;
  changed();
  json(ctx, 200, { success: true });
});

// Account web pages (session cookie from /api/users/session)
const NO_SESSION = '<p>Please open this page from the app while signed in.</p>';
on('GET', '/m/users/edit', (ctx) => {
  const u = sessionUser(ctx);
  if (!u) return page(ctx, 401, 'Account', NO_SESSION);
  page(ctx, 200, 'Account', `<form method="post"><label>Nickname<input name="nickname" value="${esc(u.nickname)}"></label>` +
    `<label>Bio<textarea name="bio">${esc(u.info.bio)}</textarea></label><label>Location<input name="location" value="${esc(u.info.location)}"></label>` +
    `<label>Current password<input type="password" name="current_password"></label>` +
    `<label>New password<input type="password" name="new_password"></label><button>Save</button></form>` +
    `<p><a href="/m/users/delete/new">Delete my account</a></p>`);
});
on('POST', '/m/users/edit', (ctx) => {
  const u = sessionUser(ctx);
  if (!u) return page(ctx, 401, 'Account', NO_SESSION);
  const f = form(ctx);
  if (f.new_password) {
    if (!passwordOk(u, f.current_password)) return page(ctx, 422, 'Account', '<p>The current password is wrong.</p>');
    if (f.new_password.length < 6) return page(ctx, 422, 'Account', '<p>The new password needs at least 6 characters.</p>');
    u.pw = hashPassword(f.new_password);
  }
  if (f.nickname != null && f.nickname.trim()) u.nickname = f.nickname.trim().slice(0, 40);
  if (f.bio != null) u.info.bio = f.bio.slice(0, 500);
  if (f.location != null) u.info.location = f.location.slice(0, 100);
  changed();
  page(ctx, 200, 'Account', '<p>Saved.</p>');
});
on('GET', '/m/users/delete/new', (ctx) => {
  const u = sessionUser(ctx);
  if (!u) return page(ctx, 401, 'Delete account', NO_SESSION);
  page(ctx, 200, 'Delete account', `<p>This removes ${esc(u.username)}, its favourites and messages.</p>` +
    '<form method="post" action="/m/users/delete"><label>Password<input type="password" name="password"></label><button>Delete</button></form>');
});
on('POST', '/m/users/delete', (ctx) => {
  const u = sessionUser(ctx);
  if (!u) return page(ctx, 401, 'Delete account', NO_SESSION);
  if (!passwordOk(u, form(ctx).password)) return page(ctx, 422, 'Delete account', '<p>The password is wrong.</p>');
  dropUser(u);
  changed();
  page(ctx, 200, 'Delete account', '<p>Your account has been deleted.</p>');
});
on('GET', '/m/users/password/new', (ctx) => page(ctx, 200, 'Forgot password',
  '<form method="post" action="/m/users/password"><label>E-mail or user name<input name="login"></label><button>Send</button></form>'));
on('POST', '/m/users/password', (ctx) => {
  const u = findUser(form(ctx).login);
  if (u) {
    u.resets = (u.resets || 0) + 1;
    addInbox(u, 'Password reset', 'Someone asked to reset your password. If it was not you, nothing changes.');
    changed();
  }
  page(ctx, 200, 'Forgot password', '<p>If an account uses that address, the instructions are on their way.</p>');
});
on('GET', '/m/inbox/:token', (ctx) => {
  for (const u of Object.values(state.users)) {
    const m = u.inbox.find((x) => x.token === ctx.params.token);
    if (m) return page(ctx, 200, m.title, `<p>${esc(m.summary)}</p><p><i>The Editors, ${ymd(m.published_at)}</i></p>`);
  }
  page(ctx, 404, 'Message', '<p>This message no longer exists.</p>');
});

// Fav host (CSFavService): bodies and answers in the haze encoding with HAZE_KEY_FAV
const FAV_APPS = ['ijew'];
function favApp(ctx) { if (!FAV_APPS.includes(ctx.params.app)) fail(404, 'Unknown product.'); }
function favInfo(token, u) { return { favs_count_str: countStr(favCount(token)), faved: !!(u && u.favs[token]) }; }
on('POST', '/api/favs/:app/entries', (ctx) => {
  favApp(ctx);
  const body = hazeBody(ctx, HAZE_KEY_FAV);
  const u = currentUser(ctx);
  const entries = {};
  String(body.reses || '').split(',').map((t) => t.trim()).filter((t) => TOKEN_RE.test(t)).forEach((t) => { entries[t] = favInfo(t, u); });
  hazeJson(ctx, HAZE_KEY_FAV, { entries });
});
on('GET', '/api/favs/:app/user', (ctx) => {
  favApp(ctx);
  const u = needUser(ctx);
  const inc = ctx.q.include_types ? ctx.q.include_types.split(',') : null;
  const exc = ctx.q.exclude_types ? ctx.q.exclude_types.split(',') : [];
  const entries = {};
  Object.entries(u.favs).sort((a, b) => b[1] - a[1]).forEach(([t]) => {
    const type = TOKEN_RE.exec(t)[1];
    if ((!inc || inc.includes(type)) && !exc.includes(type)) entries[t] = favInfo(t, u);
  });
  hazeJson(ctx, HAZE_KEY_FAV, { entries });
});
on('POST', '/api/favs/:app/update', (ctx) => {
  favApp(ctx);
  const u = needUser(ctx);
  const favs = hazeBody(ctx, HAZE_KEY_FAV).favorites;
  if (!favs || typeof favs !== 'object') fail(422, 'favorites is missing.');
  const entries = {};
  for (const [t, change] of Object.entries(favs)) {
    if (!TOKEN_RE.test(t)) fail(422, `Bad token ${t}.`);
    if (change && String(change._delete) === '1') delete u.favs[t];
    else if (change && String(change.fav) === '1') u.favs[t] = Date.now();
    else fail(422, `Nothing to change for ${t}.`);
    entries[t] = favInfo(t, u);
  }
  changed();
  hazeJson(ctx, HAZE_KEY_FAV, { entries });
});

// Sign host (CSSignService): orders are signed but never paid
on('POST', '/api/sign/alipay/:id/confirm', (ctx) => {
  const u = needUser(ctx);
  const o = state.orders[ctx.params.id];
  if (!o || o.user !== u.id) fail(404, 'Unknown order.');
  o.results.push({ result: ctx.q.result || '', at: now() });
  changed();
  json(ctx, 200, { success: false, order_id: o.id, status: o.status, products_info: productsInfo(u) });
});
on('POST', '/api/sign/alipay/:id', (ctx) => {
  const u = needUser(ctx);
  const o = { id: 'ord' + nextId() + randomToken(4), user: u.id, product: ctx.params.id, bundle: ctx.q.android_bundle || '',
    amount: '6.00', status: 'unpaid', created_at: now(), results: [] };
  state.orders[o.id] = o;
  changed();
  const p = { app_id: 'stand-in', method: 'alipay.trade.app.pay', charset: 'utf-8', sign_type: 'RSA2',
    timestamp: new Date().toISOString().replace('T', ' ').slice(0, 19), version: '1.0',
    biz_content: JSON.stringify({ out_trade_no: o.id, product_code: 'QUICK_MSECURITY_PAY', total_amount: o.amount, subject: o.product }) };
  const q = new URLSearchParams(p).toString();
  p.sign = crypto.createHmac('sha256', SIGN_SECRET).update(q).digest('base64');
  json(ctx, 200, { success: true, order_id: o.id, req_params: new URLSearchParams(p).toString() });
});

// Sync host (CSSyncService): haze with HAZE_KEY_SYNC, 304 when nothing is newer than "since"
on('GET', '/api/sync/state', (ctx) => {
  const u = needUser(ctx);
  const since = parseInt(ctx.q.since, 10) || 0;
  const fresh = (state.commits[u.id] || []).filter((c) => c.synced_at > since);
  if (!fresh.length) { ctx.res.writeHead(304); return ctx.res.end(); }
  const total = Math.ceil(fresh.length / SYNC_PAGE);
  const p = Math.min(Math.max(1, parseInt(ctx.q.page, 10) || 1), total);
  hazeJson(ctx, HAZE_KEY_SYNC, { success: false, total_pages: total, next_page: p < total ? p + 1 : 0,
    commits: fresh.slice((p - 1) * SYNC_PAGE, p * SYNC_PAGE) });
});
let lastSync = 0;
on('POST', '/api/sync/commits', (ctx) => {
  const u = needUser(ctx);
  const body = hazeBody(ctx, HAZE_KEY_SYNC);
  const list = Array.isArray(body) ? body : body.commits;
  if (!Array.isArray(list)) fail(422, 'commits is missing.');
  const mine = state.commits[u.id] || (state.commits[u.id] = []);
  for (const c of list) {
    if (!c || c.id == null) fail(422, 'Every commit needs an id.');
    lastSync = Math.max(Date.now(), lastSync + 1);
    const i = mine.findIndex((x) => String(x.id) === String(c.id));
    if (i >= 0) mine.splice(i, 1);
    mine.push(Object.assign({}, c, { synced_at: lastSync }));
  }
  changed();
  hazeJson(ctx, HAZE_KEY_SYNC, { success: true, total_pages: 0, next_page: 0, commits: [] });
});

// What the stand-in holds, for tests (no passwords or tokens).
on('GET', '/_admin/state', (ctx) => json(ctx, 200, {
  users: Object.values(state.users).map((u) => ({ id: u.id, username: u.username, favs: Object.keys(u.favs),
    devices: Object.keys(u.devices), inbox: u.inbox.length, claims: u.claims.length })),
  app_devices: Object.values(state.appDevices), feedback: state.feedback.length, tracks: state.tracks,
  orders: Object.values(state.orders).map((o) => ({ id: o.id, product: o.product, status: o.status })),
  sessions: Object.keys(state.sessions).length, langs: LANG_HITS,
}));
// Tests change the app host's answers (e.g. a newer version) and put them back: a JSON object of data.json "app" keys.
on('POST', '/_admin/app', (ctx) => { Object.assign(DATA.app, JSON.parse(ctx.body.toString('utf8'))); json(ctx, 200, DATA.app); });

// ---------- server ----------
const server = http.createServer((req, res) => {
  const chunks = [];
  let size = 0;
  req.on('data', (c) => { size += c.length; if (size > 16 * 1024 * 1024) req.destroy(); else chunks.push(c); });
  req.on('end', () => {
    const url = new URL(req.url, 'http://x');
    const ctx = { req, res, q: Object.fromEntries(url.searchParams), body: Buffer.concat(chunks), params: {},
      base: 'http://' + (req.headers.host || '127.0.0.1:' + PORT) };
    const method = req.method === 'HEAD' ? 'GET' : req.method;
    let route = null, m = null, pathOk = false;
    for (const r of ROUTES) {
      m = r.re.exec(url.pathname);
      if (!m) continue;
      pathOk = true;
      if (r.method === method) { route = r; break; }
    }
    try {
      if (!route) fail(pathOk ? 405 : 404, pathOk ? 'Method not allowed.' : 'Not found.');
      route.names.forEach((n, i) => { ctx.params[n] = decodeURIComponent(m[i + 1]); });
      route.handler(ctx);
    } catch (e) {
      if (!(e instanceof HttpError)) console.error(e);
      if (!res.headersSent) json(ctx, e.status || 500, errorBody(e instanceof HttpError ? e.message : 'Server error.'));
    }
    if (LOG) console.log(`${req.method} ${req.url} ${res.statusCode}`);
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${server.address().port}`));
const stop = () => { if (saveTimer) { clearTimeout(saveTimer); saveNow(); } process.exit(0); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
